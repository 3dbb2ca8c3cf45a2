// Bootstrap of a workbench script engine (Nashorn): the hooks that WorkbenchUtils calls to move
// values between script and Java. Script objects become BSON documents and lists, dates and
// regular expressions their Java counterparts, functions BSON code; Java values go back the other
// way. Java values such as ObjectId pass through unchanged.

function __3T__isJavaScriptObject(value) {
    return value !== null && (typeof value === 'object' || typeof value === 'function') && !Java.isJavaObject(value);
}

function __3T__convert(value) {
    if (value === undefined || value === null) {
        return null;
    }
    if (Java.isJavaObject(value)) {
        return value;
    }
    switch (typeof value) {
        case 'number':
            return value % 1 === 0 && value >= -2147483648 && value <= 2147483647
                ? java.lang.Integer.valueOf(value | 0)
                : java.lang.Double.valueOf(value);
        case 'function':
            return new org.bson.types.Code(String(value));
        case 'object':
            break;
        default:
            return value;
    }
    if (Array.isArray(value)) {
        var list = new com.mongodb.BasicDBList();
        for (var i = 0; i < value.length; i++) {
            list.add(__3T__convert(value[i]));
        }
        return list;
    }
    if (value instanceof Date) {
        return new java.util.Date(value.getTime());
    }
    if (value instanceof RegExp) {
        var flags = (value.ignoreCase ? java.util.regex.Pattern.CASE_INSENSITIVE : 0)
            | (value.multiline ? java.util.regex.Pattern.MULTILINE : 0);
        return java.util.regex.Pattern.compile(value.source, flags);
    }
    var document = new com.mongodb.BasicDBObject();
    for (var key in value) {
        if (Object.prototype.hasOwnProperty.call(value, key)) {
            document.put(key, __3T__convert(value[key]));
        }
    }
    return document;
}

function __3T__emit(value) {
    if (value === undefined || value === null || !Java.isJavaObject(value)) {
        return value;
    }
    if (value instanceof java.util.Date) {
        return new Date(Number(value.getTime()));
    }
    if (value instanceof java.util.regex.Pattern) {
        var flags = ((value.flags() & java.util.regex.Pattern.CASE_INSENSITIVE) ? 'i' : '')
            + ((value.flags() & java.util.regex.Pattern.MULTILINE) ? 'm' : '');
        return new RegExp(value.pattern(), flags);
    }
    if (value instanceof java.util.List) {
        var array = [];
        for (var elements = value.iterator(); elements.hasNext();) {
            array.push(__3T__emit(elements.next()));
        }
        return array;
    }
    if (value instanceof org.bson.BSONObject || value instanceof java.util.Map) {
        var object = {};
        for (var keys = value.keySet().iterator(); keys.hasNext();) {
            var key = keys.next();
            object[key] = __3T__emit(value.get(key));
        }
        return object;
    }
    return value;
}
