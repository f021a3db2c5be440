#!/bin/sh
# Stand-in for the robot's system, run once as root: installs an empty placeholder of the robot's
# middleware package vsmd-rpi, makes the robot's folders that the program uses but doesn't make, and
# puts there stand-ins for the robot's sotalcc (hardware code) and puxLicense (face-licence code).
set -e
V=/home/galbevel/vstonemagic
if ! dpkg -s vsmd-rpi >/dev/null 2>&1; then
	d=$(mktemp -d)
	mkdir -p -m 755 "$d/pkg/DEBIAN"
	printf 'Package: vsmd-rpi\nVersion: 1.0.0\nArchitecture: all\nMaintainer: stand-in <root@localhost>\nDescription: placeholder of the robot middleware\n' > "$d/pkg/DEBIAN/control"
	dpkg-deb --build "$d/pkg" "$d/vsmd-rpi.deb" >/dev/null
	dpkg -i "$d/vsmd-rpi.deb" >/dev/null
	rm -rf "$d"
fi
mkdir -p $V/app/jar $V/app/log $V/update $V/ipvoice /home/galbevel/sotavoice /var/sota/tts /home/galbevel/pux_faceu/bin/ROMfiles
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
