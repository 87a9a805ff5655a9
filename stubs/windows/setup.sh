#!/usr/bin/env bash
# Lays out the stand-ins for the Windows install. Run it as root, from anywhere; it can run again.
# It puts the stand-in installers into /opt/dbtk/share/installers/windows/ and makes the stand-in
# Windows host afresh in $WINHOST (default /var/lib/winhost), the stand-ins' one setting:
#   C/                       its drive C, which mount.cifs mounts for C$
#   Win32_OperatingSystem    its OS facts, and Win32_Processor its processor's, as a tab-separated
#                            header and row: a 64-bit Windows Server 2008 R2 (6.1)
#   registry/<key>/<value>   its registry values, with .NET 3.5 SP1 and without the product
#   password                 its Administrator's password, secret, which wmic and mount.cifs check
#   inuse                    if present, files are in use and the installer asks for a reboot
#   rebooted                 a line for each reboot by wmic's Win32Shutdown
# Put stubs/bin first on PATH for the wmic, mount.cifs and hachoir-metadata stand-ins.
set -euo pipefail
cd "$(dirname "$0")/../.."
host=${WINHOST:-/var/lib/winhost}
installers=/opt/dbtk/share/installers/windows
java=src/main/java/com/selretec/pushinstall/win
reg_root=$(sed -n 's/.*DT_REG_ROOT = "\(.*\)";/\1/p' $java/RemoteMachine.java | sed 's/\\\\/\//g')
folder_key=$(sed -n 's/.*ini.append("\([A-Z]*\)=" + options.getDoubleTakeFolder().*/\1/p' $java/PushInstallerWin.java)

rm -rf $installers
for arch in x64 i386; do
    mkdir -p $installers/$arch
    sed -e "s|@VERSION@|8.0.1.100.0|" -e "s|@REG_ROOT@|$reg_root|" -e "s|@FOLDER_KEY@|$folder_key|" \
        stubs/windows/setup.exe > $installers/$arch/setup.exe
done
cp stubs/windows/dotnetfx35.exe $installers/

rm -rf "$host"
mkdir -p "$host/C/Windows/system32" "$host/registry/SOFTWARE/Microsoft/NET Framework Setup/NDP/v3.5"
printf 'OSArchitecture\tOperatingSystemSKU\tProductType\tSystemDirectory\tVersion\n64-bit\t7\t3\tC:\\Windows\\system32\t6.1.7601\n' \
    > "$host/Win32_OperatingSystem"
printf 'Architecture\n9\n' > "$host/Win32_Processor"
echo 1 > "$host/registry/SOFTWARE/Microsoft/NET Framework Setup/NDP/v3.5/SP"
echo secret > "$host/password"
