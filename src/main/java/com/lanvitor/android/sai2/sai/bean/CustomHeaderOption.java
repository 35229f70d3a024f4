package com.lanvitor.android.sai2.sai.bean;

import java.util.Map;

/**
 * Gives the headers to add to a request, from its sorted query string.
 */
public interface CustomHeaderOption {
    Map<String, String> option(String sortedQuery);
}
