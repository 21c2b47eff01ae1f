/*
 * Gradle extension holding the download and parsing settings; the plugin gives it defaults and the
 * task takes its values as defaults.
 */
package com.ralrivel.ip_range_parser.gradle;

import org.gradle.api.provider.Property;

public interface IpRangeParserConf {

    Property<String> getToken();

    Property<String> getIpv4dbCode();

    Property<String> getIpv6dbCode();

    Property<String> getUrlBase();

    Property<String> getTokenRequestKey();

    Property<String> getDbCodeRequestKey();

    Property<Boolean> getIgnoreNameless();
}
