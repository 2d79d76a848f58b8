// Stand-in for linkedin-j's URL settings (com.google.code.linkedinapi.client.constant): the one place
// where the LinkedIn hosts are read. System properties "host.api.linkedin.com" (REST and OAuth) and
// "host.www.linkedin.com" (the authorize page) point them at this machine.
package com.google.code.linkedinapi.client.impl;

public final class LinkedInApiUrls {
    private LinkedInApiUrls() {}

    public static String api() {
        return System.getProperty("host.api.linkedin.com", "https://api.linkedin.com");
    }

    public static String www() {
        return System.getProperty("host.www.linkedin.com", "https://www.linkedin.com");
    }
}
