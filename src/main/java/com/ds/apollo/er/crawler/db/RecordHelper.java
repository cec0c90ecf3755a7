/*
 * Collects the ids of dependent paths for a crawled object, either from the select keys of a
 * database query result or from the attributes of an already built Record. Both routes pick the
 * keys that match the same paths selectable pattern and merge the values of every matching key
 * into one set, so duplicate ids collapse. The result is unmodifiable, and it is the shared empty
 * set when nothing matches.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import matrix.db.ObjectWithSelect;

public class RecordHelper {

	private RecordHelper() {
	}

	public static final Set<String> getDependentPathIds(ObjectWithSelect owsu) {
		final Set<String> mqlSelectables = getSelectKeysMatchingPattern(
				owsu.getSelectKeys(),
				ERCrawlerConstants.SelectablePattern.PATHS_ARRAY_DOT_PATH_DOT_ID_PATTERN
		);
		
		// The key helper below returns an empty set rather than null, so when no select key
		// matches this falls through to the empty set.
		if((mqlSelectables != null) && (mqlSelectables.size() > 0)) {
			final Set<String> ret = new HashSet<>();
			for(String mqlSelectable : mqlSelectables) {
				ret.addAll(owsu.getSelectDataList(mqlSelectable));
			}
			return Collections.unmodifiableSet(ret);
		}
		
		return Collections.emptySet();
	}
	
	public static final Set<String> getDependentPathIds(Record record) {
		// Only business objects and connections are searched for path attributes; every other kind
		// goes straight to the empty set.
		if((record.getKind() == RecordKind.BUSINESS_OBJECT) || (record.getKind() == RecordKind.CONNECTION)) {
			final Set<String> recordAttributes = record.getAttributeNamesMatchingPattern(
					"paths",
					ERCrawlerConstants.SelectablePattern.PATHS_ARRAY_DOT_PATH_DOT_ID_PATTERN
			);

			if((recordAttributes != null) && (recordAttributes.size() > 0)) {
				final Set<String> ret = new HashSet<>();
				for(String attrName : recordAttributes) {
					ret.addAll(record.getAttributeValues(attrName));
				}
				return Collections.unmodifiableSet(ret);
			}
		}
		
		return Collections.emptySet();
	}
	
	private static final Set<String> getSelectKeysMatchingPattern(Collection<String> selectKeys, Pattern pattern) {
		final SortedSet<String> ret = new TreeSet<>();
		// matches() tests the whole key against the pattern, so a key that only contains a match
		// is not picked. The TreeSet keeps the picked keys sorted and drops repeats.
		for(String selectKey : selectKeys) {
			if(pattern.matcher(selectKey).matches()) {
				ret.add(selectKey);
			}
		}
		
		return Collections.unmodifiableSet(ret);
	}

}
