package com.pelsavio.tmmssuite.service;

import com.pelsavio.tmmssuite.core.sys.Logger;

import java.lang.reflect.Constructor;

/**
 * Builds the job for a job action (com.pelsavio[.tmmssuite].start[4displayname].Name): the class
 * Name of this package, through its public constructor taking as many arguments as
 * NetworkJobManager stored, or the whole Object[] for jobs with several argument layouts.
 */
public class JobFactory {
    public static final String TAG = ServiceConfig.makeLogTag(JobFactory.class);

    public static NetworkBaseJob createJobContext(String jobName, Object[] args) {
        String name = jobName.substring(jobName.lastIndexOf('.') + 1);
        try {
            Class<?> cls = Class.forName("com.pelsavio.tmmssuite.service." + name);
            for (Constructor<?> c : cls.getConstructors()) {
                Class<?>[] types = c.getParameterTypes();
                if (types.length == 1 && types[0] == Object[].class) {
                    return (NetworkBaseJob) c.newInstance((Object) args);
                }
                if (types.length == args.length) {
                    return (NetworkBaseJob) c.newInstance(args);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "cannot build job " + jobName + ": " + e);
        }
        return null;
    }
}
