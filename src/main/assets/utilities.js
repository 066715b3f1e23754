// Helper functions for server-supplied scripts. Loaded once into the shared script engine by
// ScriptBridge.loadUtilities() before any other script runs.

// Two-digit form of a number: 7 -> "07".
function pad2(n) {
    return (n < 10 ? "0" : "") + n;
}

// "dd/MM/yyyy" for a Date, e.g. voucher.expiry.
function formatDate(d) {
    return pad2(d.getDate()) + "/" + pad2(d.getMonth() + 1) + "/" + d.getFullYear();
}

// "HH:mm" for a Date.
function formatTime(d) {
    return pad2(d.getHours()) + ":" + pad2(d.getMinutes());
}

// "dd/MM/yyyy HH:mm" for a Date.
function formatDateTime(d) {
    return formatDate(d) + " " + formatTime(d);
}

// A price with a pound sign and two decimals: 2.5 -> "\u00a32.50".
function formatPrice(value) {
    return "\u00a3" + parseFloat(value).toFixed(2);
}

// Time left until a Date as "1d 2h 5m"; "" once it has passed.
function timeRemaining(d) {
    var minutes = Math.floor((d.getTime() - new Date().getTime()) / 60000);
    if (minutes < 0) {
        return "";
    }
    var days = Math.floor(minutes / 1440);
    var hours = Math.floor((minutes % 1440) / 60);
    var text = hours + "h " + (minutes % 60) + "m";
    return days > 0 ? days + "d " + text : text;
}

// True when the current hour is in [fromHour, toHour), for Ticket.DayTimeMask scripts.
function isWithinHours(fromHour, toHour) {
    var hour = new Date().getHours();
    return hour >= fromHour && hour < toHour;
}
