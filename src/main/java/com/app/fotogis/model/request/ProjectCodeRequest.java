/*
 * Groups a number, a web URL, an API URL and a name, all assigned once by the constructor.
 */
package com.app.fotogis.model.request;

public class ProjectCodeRequest {
    String number, weburl, apiurl, name;

    public ProjectCodeRequest(String number, String weburl, String apiurl, String name) {
        this.number = number;
        this.weburl = weburl;
        this.apiurl = apiurl;
        this.name = name;
    }
}
