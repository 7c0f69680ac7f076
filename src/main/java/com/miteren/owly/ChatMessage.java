/*
 * A plain holder for one chat row, read by ChatAdapter: isMe picks the row's side, colour and
 * avatar, isSecondInStack hides the avatar while keeping its space, and message is the text shown.
 */
package com.miteren.owly;

//One message of the chat: the bot's or the user's own, kept in the saved chat history

public class ChatMessage {

    private int id;
    private boolean isMe;
    private boolean isSecondInStack;
    private String message;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean getIsme() {
        return isMe;
    }

    public void setMe(boolean isMe) {
        this.isMe = isMe;
    }

    public boolean getIsSecondInStack() {
        return isSecondInStack;
    }

    public void setIsSecondInStack(boolean isSecondInStack) {
        this.isSecondInStack = isSecondInStack;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
