/*
 * Supplies rpm command lines and package file-name rules for RPM-based hosts: test install,
 * install, upgrade and an installed-version query. Package choice depends on the architecture
 * given through setOsArch, which must be set before choosePackage.
 */
package com.selretec.pushinstall.linux;

import com.selretec.common.OsInfo;

import java.util.List;

public class Rpm implements PackageManager {
    private final static String CMD = "rpm";
    private final static String DT_PACKAGE_NAME = "DoubleTake";
    private final static String PACKAGE_SUFFIX = ".rpm";
    private OsInfo.OsArch osArch;

    @Override
    public void setOsArch(OsInfo.OsArch osArch) {
        this.osArch = osArch;
    }

    @Override
    public String getDtPackageName() {
        return DT_PACKAGE_NAME;
    }

    @Override
    public String getPackageSuffix() {
        return PACKAGE_SUFFIX;
    }

    @Override
    public String generateDryRunInstallCommandLine(String packageFile) {
        return CMD + " " + "-i --test " + packageFile;
    }
 
    @Override
    public String generateInstallCommandLine(String packageFile) {
        return CMD + " " + "-i " + packageFile;
    }
    
    @Override
    public String generateQueryInstalledVersionCommandLine() {
        // --qf prints only the version field, so parseQueryInstalledVersionResult can return the
        // output unchanged.
        return CMD + " " + "-q " + DT_PACKAGE_NAME + " --qf '%{VERSION}'";
    }
    
    @Override
    public String parseQueryInstalledVersionResult(String result) {
        return result;
    }
    
    @Override
    public String choosePackage(List<String> packageList) {
        for (String packageName : packageList) {
            // The first name containing the architecture token wins; for 32-bit hosts the token is
            // "i386".
            if (packageName.contains(packageArchFromOsArch(osArch))) {
                return packageName;
            }
        }
        return "";
    }

    private static String packageArchFromOsArch(OsInfo.OsArch osArch) {
        // A null architecture makes this switch throw NullPointerException.
        switch (osArch) {
        case X86_64:
            return "x86_64";
        case X86_32:
            return "i386";
        default:
            throw new IllegalArgumentException("Unknown OS architecture: " + osArch);
        }
    }
    
    @Override
    public PackageInfo packageInfoFromFileName(String packageFile) {
        PackageInfo packageInfo = new PackageInfo();
        if (!packageFile.endsWith(PACKAGE_SUFFIX)) {
            throw new IllegalArgumentException(packageFile);
        }
        // For "DoubleTake-8.0.0-1.x86_64.rpm", archEnd is the dot before "rpm" and archStart the
        // dot before "x86_64", giving fields DoubleTake, 8.0.0 and 1 and arch x86_64; an extra
        // hyphen in the name gives more than three fields and is rejected.
        int archEnd = packageFile.lastIndexOf('.');
        int archStart = packageFile.lastIndexOf('.', archEnd - 1);
        if (archStart == -1) {
            throw new IllegalArgumentException(packageFile);
        }
        // Expected form: name-version-release.arch.rpm
        String[] fields = packageFile.substring(0, archStart).split("-");
        if (fields.length != 3) {
            throw new IllegalArgumentException(packageFile);
        }
        packageInfo.setName(fields[0]);
        packageInfo.setVersion(fields[1]);
        packageInfo.setRelease(fields[2]);
        packageInfo.setArch(packageFile.substring(archStart + 1, archEnd));
        return packageInfo;
    }
    
    @Override
    public String upgradeUsingCommandLine(String packageFile) {
        // rpm -U upgrades the installed package, or installs it when absent.
        return CMD + " -U " + packageFile; 
    }
}
