/*
 * A TargetPage subtype that adds nothing and passes page and url straight to TargetPage.
 */
package com.dalrirel.uapp.model;

public class AnimTargetPage extends TargetPage {

    public AnimTargetPage(String page, String url) {
        super(page, url);
    }
}
