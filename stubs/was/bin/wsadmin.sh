#!/bin/sh
# Stand-in for WebSphere's admin client (wsadmin.sh), which can't be had here. It takes the
# arguments the provisioning tool passes (-conntype, -lang, -javaoption, -wsadmin_classpath, -f),
# prints each -javaoption value, the classpath and the script it was told to run, and exits
# non-zero when that script does not exist. It runs no script and changes no cell or server.
script=""
while [ $# -gt 0 ]; do
  case "$1" in
    -conntype|-lang) echo "$1 $2" ;;
    -javaoption) echo "javaoption: $2" ;;
    -wsadmin_classpath) echo "classpath: $2" ;;
    -f) script="$2" ;;
    *) echo "wsadmin: unknown argument $1" >&2; exit 2 ;;
  esac
  shift 2
done
if [ ! -f "$script" ]; then
  echo "wsadmin: script not found: $script" >&2
  exit 1
fi
echo "script: $script"
