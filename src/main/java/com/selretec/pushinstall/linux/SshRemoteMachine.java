/*
 * Runs commands on a Linux host and copies files to it over one SSH connection held by a single
 * sshj client. connect must be called before any other method, because every session and SCP
 * transfer is opened from that client; connect does nothing when already connected, and disconnect
 * does nothing when not connected. Each command gets its own session, which is closed in a finally
 * block, and its exit status and output are collected into a CommandResult. Superuser commands run
 * directly when the login is root; otherwise they go through sudo, with a background thread
 * answering the password prompt.
 */
package com.selretec.pushinstall.linux;

import com.selretec.pushinstall.CommandResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.IOUtils;
import net.schmizz.sshj.connection.channel.direct.PTYMode;
import net.schmizz.sshj.connection.channel.direct.Session;

import net.schmizz.sshj.xfer.FileSystemFile;
import net.schmizz.sshj.xfer.scp.SCPFileTransfer;

public class SshRemoteMachine implements RemoteMachine
{
    private final String serverName;
    private final String userName;
    private final String password;
    /**
     * Created unconnected in the constructor and shared by every method, so one instance holds at
     * most one connection at a time.
     */
    private final SSHClient ssh;

    public SshRemoteMachine(String serverName, String userName, String password)
    {
        this.serverName = serverName;
        this.userName = userName;
        this.password = password;
        this.ssh = new SSHClient();
    }

    @Override
    public void connect() throws IOException
    {
        if (ssh.isConnected())
            return;
        // Host keys are checked against the known-hosts files before the password is sent, so a
        // host whose key is not listed there makes connect throw.
        ssh.loadKnownHosts();
        ssh.connect(serverName);
        ssh.authPassword(userName, password);
    }

    @Override
    public void disconnect() throws IOException
    {
        if (ssh.isConnected())
            ssh.disconnect();
    }

    @Override
    public String getPlatform() throws Exception
    {
        // The output of arch is trimmed, so "x86_64\n" becomes "x86_64". A non-zero exit code
        // yields "unknown" rather than an exception.
        CommandResult commandResult = execute("arch");
        if (commandResult.getReturnCode() == 0)
            return commandResult.getOutput().trim();
        return "unknown";
    }

    @Override
    public void pushFiles(String targetDirectory, List<String> files) throws IOException
    {
        // One SCP transfer object serves all files. They are uploaded in list order into the same
        // target directory, and the first failure aborts the remaining uploads.
        SCPFileTransfer scp = ssh.newSCPFileTransfer();
        for (String file : files)
        {
            scp.upload(new FileSystemFile(file), targetDirectory);
        }
    }

    @Override
    public CommandResult execute(String commandLine) throws Exception
    {
        CommandResult commandResult = new CommandResult();
        Session session = ssh.startSession();
        // Lets the channel window grow, so a command producing a lot of output is not held back by
        // a small window.
        session.setAutoExpand(true);
        try
        {
            Session.Command sshCommand = session.exec(commandLine);
            // join waits for the command to finish, so the exit status is set before it is read.
            // Both streams are read only after the command has ended.
            sshCommand.join();
            commandResult.setReturnCode(sshCommand.getExitStatus());
            commandResult.setOutput(IOUtils.readFully(sshCommand.getInputStream()).toString());
            commandResult.setError(IOUtils.readFully(sshCommand.getErrorStream()).toString());

        }
        finally
        {
            session.close();
        }
        return commandResult;
    }

    @Override
    public void execute(List<String> commandList) throws Exception
    {
        // Exit codes and output are not collected here. Commands run in list order, each in its
        // own session, and an exception stops the commands after it.
        for (String commandLine : commandList)
        {
            Session session = ssh.startSession();
            session.setAutoExpand(true);
            try
            {
                Session.Command sshCommand = session.exec(commandLine);
                sshCommand.join();
            }
            finally
            {
                session.close();
            }
        }
    }

    private CommandResult sudo(final String commandLine) throws Exception
    {
        // Custom prompt text that the feeder thread searches for in the output to know when to
        // send the password.
        final String PASSWORD_PROMPT = "@@@:";
        CommandResult commandResult = new CommandResult();
        Session session = ssh.startSession();
        session.setAutoExpand(true);
        try
        {
            Map<PTYMode, Integer> modes = new HashMap<>();
            // sudo reads the password from a terminal, so a pseudo-terminal is requested. Echo is
            // turned off so the typed password does not appear in the captured output.
            modes.put(PTYMode.ECHO, 0);
            session.allocatePTY(
                    "dummy", 80, 24, 0, 0, modes);

            // -k discards cached credentials, so sudo always asks and the marker prompt always
            // appears. -p sets the prompt to the marker. commandLine is appended as is and is
            // interpreted by the remote shell.
            final Session.Command sshCommand = session.exec("sudo -k -p \"" + PASSWORD_PROMPT + "\" " + commandLine);

            // Waits for the sudo prompt and answers it with the password
            Thread passwordFeeder = new Thread() {
                @Override
                public void run()
                {
                    // Gives up after 60000 ms without seeing the prompt, or at end of stream, or
                    // on a read error. The command itself keeps running, and join below still
                    // waits for it.
                    final long timeout = 60000;
                    StringBuilder sb = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(sshCommand.getInputStream()));
                    long endTime = System.currentTimeMillis() + timeout;
                    while (true)
                    {
                        try
                        {
                            // Checking ready() avoids a blocking read, so the timeout check at the
                            // end of each pass still runs while no output arrives.
                            if (reader.ready())
                            {
                                int c = reader.read();
                                if (c == -1)
                                {
                                    break;
                                }
                                sb.append((char) c);
                                // The accumulated text is checked after every character. Once it
                                // contains the marker, the password and a newline are written and
                                // the stream is closed. Everything read here, including the
                                // prompt, is consumed and so is missing from the output read after
                                // join.
                                if (sb.lastIndexOf(PASSWORD_PROMPT) != -1)
                                {
                                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(sshCommand.getOutputStream()));
                                    writer.write(password + "\n");
                                    writer.close();
                                    break;
                                }
                            }
                            else
                            {
                                try
                                {
                                    Thread.sleep(0);
                                }
                                catch (InterruptedException e)
                                {
                                    // ignore
                                }
                            }
                        }
                        catch (IOException e)
                        {
                            break;
                        }
                        if (System.currentTimeMillis() >= endTime)
                        {
                            break;
                        }
                    }
                }
            };
            passwordFeeder.start();

            // Runs concurrently with the feeder thread and returns when the command finishes,
            // whatever the thread has done.
            sshCommand.join();
            commandResult.setReturnCode(sshCommand.getExitStatus());
            commandResult.setOutput(IOUtils.readFully(sshCommand.getInputStream()).toString());
            commandResult.setError(IOUtils.readFully(sshCommand.getErrorStream()).toString());

        }
        finally
        {
            session.close();
        }
        return commandResult;
    }

    @Override
    public CommandResult executeAsSuperuser(String commandLine) throws Exception
    {
        // Case-sensitive comparison with the login name; any other name goes through sudo.
        if (userName.equals("root"))
        {
            return execute(commandLine);
        }
        return sudo(commandLine);
    }
}
