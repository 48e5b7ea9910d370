/*
 * Provides one shared SearchBiz, created on the first getInstance call and returned by every later
 * call.
 */
package com.biz;

public class SearchBiz {
    private static SearchBiz instance = null;

    private SearchBiz() {

    }

    public static SearchBiz getInstance() {
        if(instance == null) {
            instance = new SearchBiz();
        }
        return instance;
    }

    public void startSearch(){

    }

    public void stopSearch(){

    }
}
