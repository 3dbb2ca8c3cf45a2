// Helper functions of the shell screen, written against the mongo shell API. MongoMegaShell sends
// this file to the shell once, with the two placeholders replaced by ids of the run, and calls the
// functions after each command. Defining them prints nothing; each prints one document.

// Status bar data: {statusOk, host, process, version, state, db, users}, all but statusOk strings or null.
function t3_getStatus_@GET_STATUS_UUID@() {
    var status = {statusOk: false, host: null, process: null, version: null, state: null, db: null, users: null};
    try {
        status.db = db.getName();
        var isMaster = db.isMaster();
        status.process = isMaster.msg == "isdbgrid" ? "mongos" : "mongod";
        status.host = isMaster.me || null;
        if (isMaster.setName) {
            status.state = isMaster.ismaster ? "PRIMARY" : isMaster.secondary ? "SECONDARY" : isMaster.arbiterOnly ? "ARBITER" : "OTHER";
        }
        status.version = db.version();
        status.statusOk = isMaster.ok == 1;
        try {
            var serverStatus = db.serverStatus();
            status.host = serverStatus.host || status.host;
            status.process = serverStatus.process || status.process;
        } catch (e) {
        }
        try {
            var users = db.runCommand({connectionStatus: 1}).authInfo.authenticatedUsers;
            status.users = users.length == 0 ? null : users.map(function (u) { return u.user + "@" + u.db; }).join(", ");
        } catch (e) {
        }
    } catch (e) {
    }
    print(tojsononeline(status));
}

// Names for completion: {"root": [[name, type], ...], "root.db": [...], "root.<var>": [...], "root.<var>.<prop>": [...]}.
// Collections of the current database come as type "collection" in "root.db".
function t3_captureEnv_@CAPTURE_ENV_UUID@() {
    var env = {};
    var members = function (obj, withPrototypes) {
        var names = [];
        var seen = {};
        var add = function (name) {
            if (!seen.hasOwnProperty(name) && name.charAt(0) != "_" && name != "constructor" && names.length < 500) {
                seen[name] = true;
                names.push(name);
            }
        };
        for (var name in obj) {
            add(name);
        }
        for (var p = withPrototypes ? obj : null; p && Object.getPrototypeOf(p); p = Object.getPrototypeOf(p)) {
            Object.getOwnPropertyNames(p).forEach(add);
        }
        return names;
    };
    var scan = function (scope, obj, depth, withPrototypes) {
        var list = [];
        members(obj, withPrototypes).forEach(function (name) {
            var value;
            try {
                value = obj[name];
            } catch (e) {
                return;
            }
            list.push([name, typeof value]);
            if (depth > 0 && name != "db" && value !== null && typeof value == "object" && !Array.isArray(value)) {
                scan(scope + "." + name, value, depth - 1, true);
            }
        });
        env[scope] = list;
        return list;
    };
    scan("root", this, 2, false);
    try {
        var dbMembers = scan("root.db", db, 0, true);
        db.getCollectionNames().forEach(function (name) {
            dbMembers.push([name, "collection"]);
        });
    } catch (e) {
    }
    print(tojsononeline(env));
}
