#!/usr/bin/env bash
# Makes this machine the remote Linux host for the stand-in install. Run it as root, from anywhere;
# it can run again. It installs OpenSSH server, sudo and lsb-release from Debian's packages, creates
# the SSH user (who may sudo with the password), starts sshd, puts localhost's host keys in this
# user's known_hosts, lays out the metaservice stand-in's jar and builds the stand-in packages.
set -euo pipefail
cd "$(dirname "$0")/../.."
user=pushinstall
password=pushinstall
packages=/opt/dbtk/share/installers/linux
stubs=/opt/dbtk/share/stubs

missing=$(for p in openssh-server sudo lsb-release; do
    dpkg-query -W -f='${Status}\n' $p 2> /dev/null | grep -q '^install ok installed' || echo $p
done)
if [ -n "$missing" ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi
id "$user" > /dev/null 2>&1 || useradd -m -s /bin/bash -G sudo "$user"
echo "$user:$password" | chpasswd
pgrep -x sshd > /dev/null || service ssh start
mkdir -p ~/.ssh
ssh-keygen -R localhost > /dev/null 2>&1 || true
for i in $(seq 20); do
    keys=$(ssh-keyscan localhost 2> /dev/null) && [ -n "$keys" ] && break
    sleep 0.5
done
echo "$keys" >> ~/.ssh/known_hosts

mvn -B -q -DskipTests package
mkdir -p $stubs
cp target/pushinstall-1.0-SNAPSHOT.jar $stubs/metaservice.jar

# The packages are named as Dpkg expects, <name>_<version>_<arch>.deb, but declare the arch "all",
# so that either installs here.
name=$(sed -n 's/.*DT_PACKAGE_NAME = "\(.*\)";/\1/p' src/main/java/com/selretec/pushinstall/linux/Dpkg.java)
build() { # version arch directory
    local root
    root=$(mktemp -d)
    install -D -m 755 stubs/linux/DTSetup $root/usr/bin/DTSetup
    install -D -m 755 stubs/linux/DT $root/etc/init.d/DT
    mkdir $root/DEBIAN
    printf 'Package: %s\nVersion: %s\nArchitecture: all\nMaintainer: pushinstall <root@localhost>\nDescription: stand-in agent package, built for %s\n' \
        "$name" "$1" "$2" > $root/DEBIAN/control
    mkdir -p "$3"
    dpkg-deb -Zgzip --root-owner-group -b $root "$3/${name}_$1_$2.deb" > /dev/null
    rm -rf $root
}
rm -rf $packages $stubs/*.deb
build 8.0.1-1 amd64 $packages
build 8.0.1-1 i386 $packages
# An older version, outside the package location, to upgrade from.
build 8.0.0-1 amd64 $stubs
