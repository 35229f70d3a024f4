/*
 * Mutable holder for one shell command's text and its flags. The constructor sets the text and the
 * su flag. isJumpError starts false and can only be set afterwards, through the public field.
 */
package com.lanvitor.android.sdk.libbase.bean;

/**
 * One shell command. Commands are map keys by identity, so two equal texts stay two commands.
 */
public class Command {
    public boolean isExecuteBySU;
    public String commandContent;
    /**
     * When set, output on stderr is kept as this command's result and the run goes on.
     */
    public boolean isJumpError;

    public Command(boolean isExecuteBySU, String commandContent) {
        this.isExecuteBySU = isExecuteBySU;
        this.commandContent = commandContent;
    }
}
