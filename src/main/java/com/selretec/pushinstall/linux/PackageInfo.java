/*
 * Holds the parts of a package file's name and compares its version with an installed version
 * string, such as "1.2-3" or "7.1.0".
 */
package com.selretec.pushinstall.linux;

/**
 * Name, version, release and arch of a package file, as Dpkg and Rpm read them from its name.
 */
public class PackageInfo {
    private String name;
    private String version;
    private String release;
    private String arch;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRelease() {
        return release;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public String getArch() {
        return arch;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }

    /**
     * Positive when this package's version is newer than the installed one, 0 when equal,
     * negative when older. Parts split at '.', '-' and ':' compare one by one, numbers as
     * numbers; a version with more parts is newer than its own prefix.
     */
    public int compareVersion(String installedVersion) {
        // version must be set before this is called. "1.2-10" splits into 1, 2 and 10, and this
        // own version is not trimmed.
        String[] mine = version.split("[.:-]");
        // The installed version is trimmed because query output may end in a newline. An empty
        // installed version splits into one empty part, which any non-empty first part sorts
        // after, so the result is positive.
        String[] theirs = installedVersion.trim().split("[.:-]");
        for (int i = 0; i < Math.min(mine.length, theirs.length); i++) {
            int result;
            // Comparing as numbers makes "1.10" newer than "1.9" (10 against 9). Text order would
            // put "10" first.
            if (mine[i].matches("\\d+") && theirs[i].matches("\\d+")) {
                // A digit run too long for a long makes parseLong throw NumberFormatException.
                result = Long.compare(Long.parseLong(mine[i]), Long.parseLong(theirs[i]));
            } else {
                // If either part has a non-digit, the parts compare as text, e.g. "1a" against "1"
                // is positive.
                result = mine[i].compareTo(theirs[i]);
            }
            if (result != 0) {
                return result;
            }
        }
        return mine.length - theirs.length;
    }
}
