/*
 * Abstracts a remote host: connect first, then query its platform, copy local files into a remote
 * directory, and run commands as the login user or as superuser, getting exit code and output
 * back.
 */
package com.selretec.pushinstall.linux;

import com.selretec.pushinstall.CommandResult;

import java.io.IOException;
import java.util.List;

public interface RemoteMachine {
    public void connect() throws IOException;

    public void disconnect() throws IOException;

    public String getPlatform() throws Exception;

    public void pushFiles(String destinationDirectory, List<String> files) throws IOException;

    public void execute(List<String> commandLines) throws Exception ;
    
    public CommandResult execute(String commandLine) throws Exception        ;
    
    public CommandResult executeAsSuperuser(String commandLine) throws Exception;
}
