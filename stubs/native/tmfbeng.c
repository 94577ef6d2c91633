/* Stand-in for the feedback engine core libtmfbeng: loaded first by mpa/feedback/FeedbackEngine.java; the
 * engine itself (queue and send) lives in tmfbeng-jni.c, which the Java class loads second. */
int tmfbeng_version(void) {
    return 1;
}
