/*
 * Holds two built-in JSON configuration documents and returns one of them by region code. Both
 * documents have the same sections and the same values for file splitting, mirrors, slow-CDN
 * removal and multi-range. They differ only in their Resolve address lists and their Report url.
 */
package com.dev.downloader.constant;

public class ConfigConst {
      /**
       * Default configuration for area values of zero or below, with four update addresses and one
       * httpdns address under Resolve.
       */
      private static final String DOMESTIC = "{\n" +
			"    \"FileSplit\": {\n" +
			"        \"threshold\": 104857600\n" +
			"    },\n" +
			"    \"Mirror\": {\n" +
			"        \"gph\": [],\n" +
			"        \"gdl\": [],\n" +
			"        \"update\": [],\n" +
			"        \"gsf\": []\n" +
			"    },\n" +
			"    \"Removable\": {\n" +
			"        \"enable\": false,\n" +
			"        \"SlowCDNPercent\": 0.05,\n" +
			"        \"SlowCDNSpeed\": 307200,\n" +
			"        \"SlowCDNTime\": 15000\n" +
			"    },\n" +
			"    \"Resolve\": {\n" +
			"        \"update\": [\n" +
			"            \"203.0.113.1\",\n" +
			"            \"203.0.113.2\",\n" +
			"            \"203.0.113.3\",\n" +
			"            \"203.0.113.4\"\n" +
			"        ],\n" +
			"        \"httpdns\": [\n" +
			"            \"203.0.113.5\"\n" +
			"        ]\n" +
			"    },\n" +
			"    \"Report\": {\n" +
			"        \"enable\": true,\n" +
			"        \"url\": \"https://report.domestic.example/default\"\n" +
			"    },\n" +
			"    \"MultiRange\": {\n" +
			"        \"enable\": false\n" +
			"    }\n" +
			"}\n";

      /**
       * Default configuration for positive area values, with two update addresses and two httpdns
       * addresses under Resolve.
       */
      private static final String OVERSEA = "{\n" +
			"    \"FileSplit\": {\n" +
			"        \"threshold\": 104857600\n" +
			"    },\n" +
			"    \"Mirror\": {\n" +
			"        \"gph\": [],\n" +
			"        \"gdl\": [],\n" +
			"        \"update\": [],\n" +
			"        \"gsf\": []\n" +
			"    },\n" +
			"    \"Removable\": {\n" +
			"        \"enable\": false,\n" +
			"        \"SlowCDNPercent\": 0.05,\n" +
			"        \"SlowCDNSpeed\": 307200,\n" +
			"        \"SlowCDNTime\": 15000\n" +
			"    },\n" +
			"    \"Resolve\": {\n" +
			"        \"update\": [\n" +
			"            \"203.0.113.6\",\n" +
			"            \"203.0.113.7\"\n" +
			"        ],\n" +
			"        \"httpdns\": [\n" +
			"            \"203.0.113.8\",\n" +
			"            \"203.0.113.9\"\n" +
			"        ]\n" +
			"    },\n" +
			"    \"Report\": {\n" +
			"        \"enable\": true,\n" +
			"        \"url\": \"https://report.oversea.example/default\"\n" +
			"    },\n" +
			"    \"MultiRange\": {\n" +
			"        \"enable\": false\n" +
			"    }\n" +
			"}\n";

    /**
     * Chooses the document by the sign of area, so 0 or -1 gives DOMESTIC and 1 or 2 gives
     * OVERSEA, then replaces any "{PROJECTID}" text in it with projectId. The constants themselves
     * never change, because String.replace returns a new string.
     */
    public static String getConfig(String projectId, int area) {
        return area <= 0 ? DOMESTIC.replace("{PROJECTID}", projectId) : OVERSEA.replace("{PROJECTID}", projectId);
    }
}
