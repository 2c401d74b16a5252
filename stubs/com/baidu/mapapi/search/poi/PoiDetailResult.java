package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

/** Stand-in for the map SDK's place detail result (only held in a field by the app). */
public class PoiDetailResult extends SearchResult {
}
