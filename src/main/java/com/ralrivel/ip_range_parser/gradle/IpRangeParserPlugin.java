/*
 * Applies the ipRangeParser extension with default source settings, registers a task of the same
 * name wired to that extension, and makes each task named jar depend on it, so the IP ranges json
 * is built before the jar is packaged.
 */
package com.ralrivel.ip_range_parser.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.tasks.TaskProvider;

/**
 * This plugin uses the IP2Location API to generate an IP ranges json
 */
public class IpRangeParserPlugin implements Plugin<Project> {

    public static final String NAME = "ipRangeParser";

    @Override
    public void apply(Project project) {
        IpRangeParserConf conf = project.getExtensions().create(NAME, IpRangeParserConf.class);

        initExtensionConvention(conf);

        TaskProvider<IpRangeParserTask> taskProvider = project.getTasks()
                .register(NAME, IpRangeParserTask.class, conf);

        // getTasksByName only sees tasks that exist when the plugin is applied, and
        // taskProvider.get() creates the task right here rather than lazily.
        project.getTasksByName("jar", false)
                .forEach(t -> t.dependsOn(taskProvider.get()));
    }

    /**
     * Init IpRangeParserConf with Convention plugin
     */
    void initExtensionConvention(IpRangeParserConf conf) {
        // The token has no convention, so a build must set it before the task runs, or reading it
        // fails.
        conf.getIpv4dbCode().convention("DB1LITECSV");
        conf.getIpv6dbCode().convention("DB1LITECSVIPV6");
        conf.getUrlBase().convention("https://www.ip2location.com/download");
        conf.getTokenRequestKey().convention("token");
        conf.getDbCodeRequestKey().convention("file");
        conf.getIgnoreNameless().convention(true);
    }

}
