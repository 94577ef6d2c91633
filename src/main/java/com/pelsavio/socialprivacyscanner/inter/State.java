package com.pelsavio.socialprivacyscanner.inter;

/**
 * One step of a scripted WebView flow: start loads its page, process handles each finished page,
 * error handles a failed load and cancel stops the step.
 */
public interface State {
    void start();

    void process(String url);

    void error(int errorCode, String description, String failingUrl);

    void cancel();
}
