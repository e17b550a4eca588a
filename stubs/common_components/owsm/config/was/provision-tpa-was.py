# Stand-in for the common components' WAS provisioning script, which can't be had here. wsadmin
# runs the real one in Jython with the Java options server_name (left out for the whole cell),
# common_components_home, PM_URL and PM_CSF_KEY. The stand-in wsadmin.sh only checks that this
# file exists; nothing here is run.
