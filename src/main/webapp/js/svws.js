/* The viewer pages' script: loads each part into its target and sends the user's actions. */

function partUrl(target, extra) {
	return svwsViewUrl + "?uriLocation=" + encodeURIComponent(target.getAttribute("data-uri"))
		+ "&partId=" + target.getAttribute("data-part-id") + (extra || "");
}

function loadInto(target, url, body) {
	var request = new XMLHttpRequest();
	request.open(body ? "POST" : "GET", url);
	if (body)
		request.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
	request.onload = function () { target.innerHTML = request.responseText; };
	request.send(body || null);
}

function loadParts() {
	var targets = document.querySelectorAll("#parts .part");
	for (var i = 0; i < targets.length; i++) {
		if (targets[i].getAttribute("data-loaded") != "true")
			loadInto(targets[i], partUrl(targets[i]));
	}
}
