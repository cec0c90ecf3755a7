package com.ds.apollo.er.crawler.job.status;

/**
 * Visitor over the {@link ICrawlStatus} implementations.
 *
 * @param <P>
 *            The parameter type.
 * @param <R>
 *            The result type.
 */
public interface ICrawlStatusVisitor<P, R> {

	/**
	 * One overload per concrete status type; a new status class needs its own overload here and an
	 * accept method that calls it.
	 */
	R visit(CrawlStatus status, P parameter);

	R visit(DummyCrawlStatus status, P parameter);

	R visit(DummyIncrementalCrawlStatus status, P parameter);

	R visit(DummyInitialCrawlStatus status, P parameter);

	R visit(DummyMaintenanceCrawlStatus status, P parameter);

	R visit(MutableCrawlStatus status, P parameter);

	R visit(MutableIncrementalCrawlStatus status, P parameter);

	R visit(MutableInitialCrawlStatus status, P parameter);

	R visit(MutableMaintenanceCrawlStatus status, P parameter);
}
