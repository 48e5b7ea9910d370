/*
 * Provides one shared SearchWifiBiz, created on the first getInstance call and handed back
 * unchanged by every later call.
 */
package com.biz;

public class SearchWifiBiz {
    private static SearchWifiBiz instance = null;

    private SearchWifiBiz() {

    }

    public static SearchWifiBiz getInstance() {
        if(instance == null) {
            instance = new SearchWifiBiz();
        }
        return instance;
    }

    public void startWifiSearch(){

    }

    public void stopWifiSearch(){

    }
}
