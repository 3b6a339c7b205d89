/* The square's plaza pages: SquareTabActivity calls initEnv when a page has loaded (or passes
 * the same values in the query before SDK 11); links call the page's bridge (KKWebViewCallback). */
var env = {};
(function () {
	var q = location.search.substring(1).split('&');
	for (var i = 0; i < q.length; i++) {
		var kv = q[i].split('=');
		if (kv[0]) env[kv[0]] = decodeURIComponent(kv[1] || '');
	}
})();
function initEnv(os, lang, appServer, pageName, width, zero, sdk, clientVersion) {
	env.os = os; env.lang = lang; env.appServer = appServer; env.currentPageName = pageName;
	env.screenWidth = width; env.osVersion = sdk; env.clientVersion = clientVersion;
}
function nav(type, id, p1, p2, p3) {
	var bridge = window[env.currentPageName];
	if (bridge) bridge.nativenav(type, id, p1 || '', p2 || '', p3 || '');
}
function webapp(id, title, path) {
	nav('web_online', id, 'false', title, (env.appServer || '') + '/apps' + path);
}
