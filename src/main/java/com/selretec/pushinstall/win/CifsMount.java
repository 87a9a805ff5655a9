/*
 * Mounts the administrative drive shares of a Windows host under local directories with
 * mount.cifs, and maps Windows paths onto paths below those mounts. mount turns a path such as
 * C:\dir into a UNC path and mounts that drive's share once. It caches the mount point per drive,
 * so later paths on the same drive reuse it. close unmounts and deletes every cached mount point
 * and empties the cache, and it must be called to release the mounts.
 */
package com.selretec.pushinstall.win;

import com.selretec.utils.logging.LoggingManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.environment.EnvironmentUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;

public class CifsMount
{
    private static Log log = LoggingManager.getStaticLogger(CifsMount.class);
    private final String serverName;
    private final String userName;
    private final String password;
    /**
     * Keys are lower-cased share roots such as //host/c$, and values are the local mount
     * directories. Only mount adds entries, and only close clears them.
     */
    private Map<String, String> mountedPathes = new HashMap<String, String>();

    public CifsMount(String serverName, String userName, String password)
    {
        InetAddress addr = null;
        try
        {
            addr = InetAddress.getByName(serverName);
        }
        catch (UnknownHostException e)
        {
            // ignore
        }
        // A name that cannot be resolved is kept as given; otherwise the numeric address is used
        // in every UNC path.
        this.serverName = addr == null ? serverName : addr.getHostAddress();
        this.userName = userName;
        this.password = password;
    }

    public String mount(String targetDirectory) throws IOException
    {
        String uncPath = PathToUnc(targetDirectory);
        // For example, D:\data\x becomes //host/D$/data/x. The share root is //host/D$, and the
        // remainder /data/x is appended to the mount point on return.
        String remoteDrive = uncPath.substring(0, uncPath.indexOf('$') + 1);
        // Lower-casing the key makes C: and c: share one mount.
        String localMountPoint = mountedPathes.get(remoteDrive.toLowerCase());
        if (localMountPoint == null)
        {
            // A random UUID directory gives each drive its own fresh mount point.
            localMountPoint = "/tmp/uvra/cifs-mnt/" + UUID.randomUUID().toString();
            mount(remoteDrive, localMountPoint);
            mountedPathes.put(remoteDrive.toLowerCase(), localMountPoint);
        }
        return localMountPoint + uncPath.substring(uncPath.indexOf('$') + 1);
    }

    private void mount(String remoteDrive, String localMountPoint) throws IOException
    {
        File dirFile = new File(localMountPoint);
        // mkdirs returns false when the directory already exists, so only a path that is still not
        // a directory counts as failure.
        if (!dirFile.mkdirs() && !dirFile.isDirectory())
            throw new IOException("Failed to create mount point '" + localMountPoint + "'");
        CommandLine cmdline = new CommandLine("mount.cifs");
        // Passing false turns off quoting, so each value goes to mount.cifs unchanged as a single
        // argument.
        cmdline.addArgument(remoteDrive, false);
        cmdline.addArgument(localMountPoint, false);
        cmdline.addArgument("-o", false);
        cmdline.addArgument("user=" + userName.replace('\\', '/'), false);
        // mount.cifs reads the password from PASSWD, which keeps it off the process list
        Map<String, String> environment = EnvironmentUtils.getProcEnvironment();
        environment.put("PASSWD", password);
        DefaultExecutor executor = new DefaultExecutor();
        // A null set of exit values means no exit code makes execute throw. The code is checked
        // below, and the captured output is put into the exception message.
        executor.setExitValues(null);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PumpStreamHandler psh = new PumpStreamHandler(os);
        executor.setStreamHandler(psh);
        int exitCode = executor.execute(cmdline, environment);
        if (exitCode != 0)
            throw new IOException("Could not mount " + remoteDrive + " at " + localMountPoint + ". " + os.toString());
    }

    private String PathToUnc(String inputPath)
    {
        // Expects a drive letter and colon as the first two characters; a shorter input makes
        // substring throw.
        String volumeName = inputPath.substring(0, 2);
        String path = inputPath.substring(2).replace('\\', '/');
        return "//" + serverName + "/" + volumeName.substring(0, 1) + "$" + path;
    }

    public void close()
    {
        for (Map.Entry<String, String> item : mountedPathes.entrySet())
        {
            try
            {
                String localMountPoint = item.getValue();
                // A failed unmount or delete is only logged, and the loop moves on to the next
                // mount. The cache is cleared either way.
                umount(localMountPoint);
                FileUtils.deleteDirectory(new File(localMountPoint));
            }
            catch (Exception e)
            {
                log.warn("Failed to umount Windows share", e);
            }
        }
        mountedPathes.clear();
    }

    private void umount(String localMountPoint) throws ExecuteException, IOException
    {
        String line = "umount " + localMountPoint;
        // parse splits on whitespace. The generated mount points contain no spaces, so the path
        // stays one argument.
        CommandLine cmdline = CommandLine.parse(line);
        DefaultExecutor executor = new DefaultExecutor();
        executor.setExitValues(null);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PumpStreamHandler psh = new PumpStreamHandler(os);
        executor.setStreamHandler(psh);
        int exitCode = executor.execute(cmdline);
        if (exitCode != 0)
            throw new IOException("Could not umount " + localMountPoint + ". " + os.toString());
    }
}
