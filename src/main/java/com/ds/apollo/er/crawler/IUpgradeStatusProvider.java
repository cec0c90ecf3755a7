/*
 * Reports whether an upgrade is done and lets callers block until it is.
 */
package com.ds.apollo.er.crawler;

public interface IUpgradeStatusProvider {

  public boolean isUpgradeDone();

  public void waitUntilUpgradeDone() throws InterruptedException;
}
