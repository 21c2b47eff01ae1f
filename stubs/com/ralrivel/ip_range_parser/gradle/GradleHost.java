/*
 * Stands in for Gradle, which can't be installed here: it builds a project with Gradle's own
 * ProjectBuilder, applies java and then the plugin by its id, sets the token and the urlBase, and
 * runs the ipRangeParser task's actions. Needs --add-opens java.base/java.lang=ALL-UNNAMED.
 */
package com.ralrivel.ip_range_parser.gradle;

import org.gradle.api.Project;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

import java.io.File;

public class GradleHost {

    /**
     * Runs the ipRangeParser task and prints where it wrote output.json
     *
     * @param args project folder, token and urlBase
     */
    public static void main(String[] args) {
        try {
            Project project = applyPlugin(new File(args[0]));
            IpRangeParserConf conf = project.getExtensions().getByType(IpRangeParserConf.class);
            conf.getToken().set(args[1]);
            conf.getUrlBase().set(args[2]);
            IpRangeParserTask task = run(project);
            System.out.println(task.getOutput().get().getAsFile());
        } catch (RuntimeException e) {
            e.printStackTrace();
            System.exit(1);
        }
        // ProjectBuilder leaves a non-daemon thread behind, so the host exits by itself.
        System.exit(0);
    }

    /**
     * Builds a project in the folder and applies java and the plugin by its id, while the
     * project is being evaluated, as in a real build
     *
     * @param projectDir project folder
     * @return the project
     */
    public static Project applyPlugin(File projectDir) {
        Project project = ProjectBuilder.builder().withProjectDir(projectDir).build();
        ((ProjectInternal) project).getState().toBeforeEvaluate();
        ((ProjectInternal) project).getState().toEvaluate();
        project.getPluginManager().apply("java");
        project.getPluginManager().apply("com.ralrivel.ip_range_parser");
        return project;
    }

    /**
     * Runs the actions of the ipRangeParser task
     *
     * @param project project the plugin is applied to
     * @return the task
     */
    public static IpRangeParserTask run(Project project) {
        IpRangeParserTask task = (IpRangeParserTask) project.getTasks().getByName(IpRangeParserPlugin.NAME);
        task.getActions().forEach(action -> action.execute(task));
        return task;
    }
}
