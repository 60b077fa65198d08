/*
 * Declares call-control operations for ending, answering or silencing incoming calls.
 */
package tools.dnd;

public interface ITelephony {
    boolean endCall();
    void answerRingingCall();
    void silenceRinger();
}
