// Shared script for the server's scripts: ScriptBridge.loadUtilities() runs it in the script engine
// before any other script. It defines nothing of its own; the scripts use plain JavaScript.
