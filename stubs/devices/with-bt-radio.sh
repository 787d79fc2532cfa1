#!/usr/bin/env bash
# Stand-in for a Bluetooth radio: the program checks /sys/class/bluetooth/hci* before scanning,
# and sysfs is read-only. This runs the given command in its own mount namespace where
# /sys/class is a copy (every class bind-mounted back) plus an empty bluetooth/hci0 entry.
# Needs `unshare` (util-linux) and a kernel that allows user/mount namespaces.
#   stubs/devices/with-bt-radio.sh java ... cl.teldarix.erp.velnevex.MainKt
[ $# -gt 0 ] || { echo "uso: $0 COMANDO..." >&2; exit 2; }
exec unshare -rm bash -c '
  orig=$(mktemp -d)
  mount --bind /sys/class "$orig" || exit 1
  mount -t tmpfs none /sys/class || exit 1
  for d in "$orig"/*; do n=$(basename "$d"); mkdir -p "/sys/class/$n"; mount --bind "$d" "/sys/class/$n"; done
  mkdir -p /sys/class/bluetooth/hci0
  exec "$@"' with-bt-radio "$@"
