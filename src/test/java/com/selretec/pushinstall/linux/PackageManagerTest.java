/*
 * Checks that the factory picks Rpm or Dpkg by distributor. It also checks both managers' exact
 * command lines, query parsing, package choice and file-name parsing, without running any command.
 */
package com.selretec.pushinstall.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selretec.common.OsInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class PackageManagerTest {

    /**
     * Sets only the distributor and arch, so major stays 0.
     */
    static PackageManager create(OsInfo.Distributor distro, OsInfo.OsArch arch) {
        OsInfo osInfo = new OsInfo();
        osInfo.setDistro(distro);
        osInfo.setArch(arch);
        return new DefaultPackageManagerFactory().createPackageManager(osInfo);
    }

    @Test
    void factoryChoosesByDistributor() {
        assertInstanceOf(Rpm.class, create(OsInfo.Distributor.RED_HAT, OsInfo.OsArch.X86_64));
        assertInstanceOf(Rpm.class, create(OsInfo.Distributor.SUSE, OsInfo.OsArch.X86_64));
        assertInstanceOf(Dpkg.class, create(OsInfo.Distributor.UBUNTU, OsInfo.OsArch.X86_64));
        assertInstanceOf(Dpkg.class, create(OsInfo.Distributor.DEBIAN, OsInfo.OsArch.X86_64));
        // OTHER gets no manager; the factory throws instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> create(OsInfo.Distributor.OTHER, OsInfo.OsArch.X86_64));
    }

    @Test
    void dpkgCommandsAndQuery() {
        Dpkg dpkg = new Dpkg();
        assertEquals("dpkg --simulate -i /tmp/p.deb", dpkg.generateDryRunInstallCommandLine("/tmp/p.deb"));
        assertEquals("dpkg -i /tmp/p.deb", dpkg.generateInstallCommandLine("/tmp/p.deb"));
        // Dpkg upgrades with the same dpkg -i as a fresh install.
        assertEquals("dpkg -i /tmp/p.deb", dpkg.upgradeUsingCommandLine("/tmp/p.deb"));
        // The query prints status and version on two lines, so the parser can see whether the
        // package is really installed before taking the version.
        assertEquals("dpkg-query -W -f='${Status}\n${Version}' " + dpkg.getDtPackageName(),
                dpkg.generateQueryInstalledVersionCommandLine());
        assertEquals("1.2-3", dpkg.parseQueryInstalledVersionResult("install ok installed\n1.2-3"));
        // A first line other than "install ok installed", a missing second line, or empty output
        // all give an empty string rather than a version.
        assertEquals("", dpkg.parseQueryInstalledVersionResult("deinstall ok config-files\n1.2-3"));
        assertEquals("", dpkg.parseQueryInstalledVersionResult("install ok installed"));
        assertEquals("", dpkg.parseQueryInstalledVersionResult(""));
    }

    @Test
    void dpkgPackageChoiceAndFileName() {
        List<String> packages = Arrays.asList("p_1.2-3_i386.deb", "p_1.2-3_amd64.deb");
        // The choice goes by the arch part of the file name: X86_64 takes amd64 and X86_32 takes
        // i386. With no match the result is an empty string, not null.
        assertEquals("p_1.2-3_amd64.deb", create(OsInfo.Distributor.DEBIAN, OsInfo.OsArch.X86_64).choosePackage(packages));
        assertEquals("p_1.2-3_i386.deb", create(OsInfo.Distributor.DEBIAN, OsInfo.OsArch.X86_32).choosePackage(packages));
        assertEquals("", create(OsInfo.Distributor.DEBIAN, OsInfo.OsArch.X86_64).choosePackage(packages.subList(0, 1)));

        PackageInfo packageInfo = new Dpkg().packageInfoFromFileName("p_1.2-3_amd64.deb");
        assertEquals("p", packageInfo.getName());
        assertEquals("1.2-3", packageInfo.getVersion());
        assertEquals("amd64", packageInfo.getArch());
        // A wrong extension, or an extra underscore that breaks the name_version_arch form, is
        // refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new Dpkg().packageInfoFromFileName("p_1.2-3_amd64.rpm"));
        assertThrows(IllegalArgumentException.class, () -> new Dpkg().packageInfoFromFileName("p_x_1.2-3_amd64.deb"));
    }

    @Test
    void rpmCommandsQueryAndPackages() {
        Rpm rpm = new Rpm();
        assertEquals("rpm -i --test /tmp/p.rpm", rpm.generateDryRunInstallCommandLine("/tmp/p.rpm"));
        assertEquals("rpm -i /tmp/p.rpm", rpm.generateInstallCommandLine("/tmp/p.rpm"));
        // Unlike Dpkg, Rpm upgrades with -U and installs fresh with -i.
        assertEquals("rpm -U /tmp/p.rpm", rpm.upgradeUsingCommandLine("/tmp/p.rpm"));
        // Rpm asks only for VERSION, so the reply comes back unchanged as the version.
        assertEquals("rpm -q " + rpm.getDtPackageName() + " --qf '%{VERSION}'", rpm.generateQueryInstalledVersionCommandLine());
        assertEquals("7.1.0", rpm.parseQueryInstalledVersionResult("7.1.0"));

        List<String> packages = Arrays.asList("P-7.1.0-2.x86_64.rpm", "P-7.1.0-2.i386.rpm");
        // RPM names carry the arch before ".rpm"; for X86_32 the i386 file is chosen.
        assertEquals("P-7.1.0-2.i386.rpm", create(OsInfo.Distributor.RED_HAT, OsInfo.OsArch.X86_32).choosePackage(packages));
        PackageInfo packageInfo = rpm.packageInfoFromFileName("P-7.1.0-2.x86_64.rpm");
        assertEquals("P", packageInfo.getName());
        assertEquals("7.1.0", packageInfo.getVersion());
        // "P-7.1.0-2.x86_64.rpm" gives name P, version 7.1.0, release 2 and arch x86_64.
        assertEquals("2", packageInfo.getRelease());
        assertEquals("x86_64", packageInfo.getArch());
        // A name without a release and an arch is refused.
        assertThrows(IllegalArgumentException.class, () -> rpm.packageInfoFromFileName("P-7.1.0.rpm"));
    }
}
