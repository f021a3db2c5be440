#!/bin/sh
# Stand-in for the robot's system, run once as root: installs an empty placeholder of the robot's
# middleware package vsmd-rpi, makes the robot's folders that the program uses but doesn't make, and
# puts there stand-ins for the robot's sotalcc (hardware code) and puxLicense (face-licence code),
# its sudo, internet, Wi-Fi and volume scripts, and its operation test program.
set -e
V=/home/galbevel/vstonemagic
R=$(dirname "$0")
if ! dpkg -s vsmd-rpi >/dev/null 2>&1; then
	d=$(mktemp -d)
	mkdir -p -m 755 "$d/pkg/DEBIAN"
	printf 'Package: vsmd-rpi\nVersion: 1.0.0\nArchitecture: all\nMaintainer: stand-in <root@localhost>\nDescription: placeholder of the robot middleware\n' > "$d/pkg/DEBIAN/control"
	dpkg-deb --build "$d/pkg" "$d/vsmd-rpi.deb" >/dev/null
	dpkg -i "$d/vsmd-rpi.deb" >/dev/null
	rm -rf "$d"
fi
mkdir -p $V/app/jar $V/app/log $V/update $V/ipvoice $V/wps $V/volume $V/operation_test /home/galbevel/sotavoice /var/sota/tts /home/galbevel/pux_faceu/bin/ROMfiles
cat > $V/sotalcc <<'EOS'
#!/bin/sh
# Stand-in for the robot's sotalcc: this machine's hardware code.
cut -c1-16 /etc/machine-id
EOS
chmod +x $V/sotalcc
for m in /mnt/rpi /mnt/edison; do
	mkdir -p $m
	cat > $m/puxLicense <<'EOS'
#!/bin/sh
# Stand-in for the robot's puxLicense: this machine's face-licence code.
cut -c17-32 /etc/machine-id
EOS
	chmod +x $m/puxLicense
done
if [ ! -e /usr/bin/sudo ]; then
	cp "$R/bin/sudo" /usr/bin/sudo
fi
# the robot's internet: ping, and the name that ConfigUtils.checkInterNet pings, on this machine
if ! command -v ping >/dev/null || ! command -v ip >/dev/null; then
	apt-get update -qq && apt-get install -y -qq iputils-ping iproute2 >/dev/null
fi
grep -q ' www.robot-vendor.example$' /etc/hosts || echo '127.0.0.1 www.robot-vendor.example' >> /etc/hosts
# the robot's Wi-Fi: the network it has joined is kept in wps/wlan0.ssid, empty when none
cat > $V/wps/wlan.sh <<'EOS'
#!/bin/sh
# Stand-in for the robot's wlan.sh SSID PASS TYPE: joins SSID (an empty SSID joins nothing).
echo "$1" > /home/galbevel/vstonemagic/wps/wlan0.ssid
echo "wlan0: joined '$1' ($3)"
EOS
cat > $V/wps/wps_start.sh <<'EOS'
#!/bin/sh
# Stand-in for the robot's wps_start.sh: joins the network whose WPS button is pressed, here this machine's.
uname -n > /home/galbevel/vstonemagic/wps/wlan0.ssid
echo "WPS: joined $(uname -n)"
EOS
cat > $V/wps/wps_end.sh <<'EOS'
#!/bin/sh
# Stand-in for the robot's wps_end.sh: ends WPS.
echo "WPS: ended"
EOS
: > $V/wps/wlan0.ssid
for s in up down; do
	cat > $V/volume/volume$s.sh <<'EOS'
#!/bin/sh
# Stand-in for the robot's volumeup.sh and volumedown.sh: one step of the speaker level (0 to 10) kept
# in level beside them; prints the new level.
f=$(dirname "$0")/level
l=$(cat "$f" 2>/dev/null || echo 5)
case $0 in *up.sh) l=$((l < 10 ? l + 1 : 10)) ;; *) l=$((l > 0 ? l - 1 : 0)) ;; esac
echo $l > "$f"
echo "speaker level $l"
EOS
done
chmod +x $V/wps/*.sh $V/volume/*.sh
# the robot's operation test program
d=$(mktemp -d)
javac -d "$d" "$R/ServoSoundTest.java"
jar cfe $V/operation_test/servosoundtest.jar ServoSoundTest -C "$d" ServoSoundTest.class
rm -rf "$d"
