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

/* Pivot tables. The rendered tables call i_tables[partId].onPivot and .onSetLayers; the table
 * controls call the other methods. Actions go to the view servlet and the part is rendered anew;
 * saved views go through the view management servlet, which answers in XML. */
var i_tables = {};

function NviznFacetItemPivotMenuInfo(target, pos, name) {
	this.target = target;
	this.pos = pos;
	this.name = name;
}

function xmlAttr(text) {
	return String(text).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/"/g, "&quot;");
}

function SvwsTable(target) {
	this.target = target;
}

SvwsTable.prototype.send = function (body) {
	loadInto(this.target, partUrl(this.target), body);
};

SvwsTable.prototype.apply = function (action) {
	this.send("actionName=ApplyAction&xmlAction=" + encodeURIComponent("<actions>" + action + "</actions>"));
};

/* Shows a menu of the places the dimension at from can move to. */
SvwsTable.prototype.onPivot = function (event, from, targets) {
	var table = this, menu = document.createElement("div");
	menu.className = "pivotMenu";
	menu.style.left = event.pageX + "px";
	menu.style.top = event.pageY + "px";
	targets.forEach(function (to) {
		var item = document.createElement("div");
		item.textContent = "Move to " + to.name.toLowerCase().replace("_", " ");
		item.onclick = function () {
			table.apply('<action name="facet.MoveFacetDimensionAction">'
				+ '<parameter name="fromTarget" value="' + from.target + '"/><parameter name="fromPosition" value="' + from.pos + '"/>'
				+ '<parameter name="toTarget" value="' + to.target + '"/><parameter name="toPosition" value="' + to.pos + '"/>'
				+ '<parameter name="ensureLayerControlIsAdded" value="true"/></action>');
		};
		menu.appendChild(item);
	});
	document.body.appendChild(menu);
	event.stopPropagation();
	document.addEventListener("click", function () { menu.remove(); }, { once: true });
};

SvwsTable.prototype.onSetLayers = function (select) {
	var option = select.options[select.selectedIndex];
	this.apply('<action name="facet.SetLayerValuesAction"><parameter name="variableIds" value="'
		+ xmlAttr(option.getAttribute("VARIABLE")) + '"/><parameter name="categories" value="'
		+ xmlAttr(option.getAttribute("CATEGORY")) + '"/></action>');
};

/* The layer list of a table that may not be pivoted names no table; it changes the layer all the same. */
function setLayers(select) {
	i_tables[select.closest(".part").getAttribute("data-part-id")].onSetLayers(select);
}

SvwsTable.prototype.flip = function () {
	this.apply('<action name="facet.FlipFacetingAction"/>');
};

/* which is undo or redo; with nothing left to undo or redo the table stays as it is. */
SvwsTable.prototype.undoRedo = function (which) {
	var target = this.target, request = new XMLHttpRequest();
	request.open("POST", partUrl(target));
	request.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
	request.onload = function () {
		if (request.responseText.indexOf('class="interactiveTable"') < 0)
			alert("Nothing to " + which + ".");
		else
			target.innerHTML = request.responseText;
	};
	request.send("actionName=UndoRedoAction&undoRedo=" + which);
};

/* Sends a view management request; done gets the answer's root element unless it failed. */
SvwsTable.prototype.manage = function (fields, done) {
	var request = new XMLHttpRequest();
	var body = "uriLocation=" + encodeURIComponent(this.target.getAttribute("data-uri"))
		+ "&partId=" + this.target.getAttribute("data-part-id");
	for (var name in fields)
		body += "&" + name + "=" + encodeURIComponent(fields[name]);
	request.open("POST", svwsViewMgmtUrl);
	request.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
	request.onload = function () {
		var answer = request.responseXML && request.responseXML.documentElement;
		var result = answer ? answer.getAttribute("result") : "";
		if (result == "failed")
			alert("A view named \"" + fields.name + "\" exists already.");
		else if (!answer || (fields.type != "edit" && result != "success"))
			alert("The view request failed.");
		else
			done(answer);
	};
	request.send(body);
};

/* Renders the part again, showing name as the chosen view. */
SvwsTable.prototype.reload = function (name) {
	loadInto(this.target, partUrl(this.target, name ? "&name=" + encodeURIComponent(name) : ""));
};

SvwsTable.prototype.selectedView = function () {
	var name = this.target.querySelector("select.views").value;
	if (name.charAt(0) != "-")
		return name;
	alert("Choose a saved view first.");
	return null;
};

SvwsTable.prototype.jump = function (name) {
	var table = this;
	if (name != "-new view-")
		this.manage({ type: "jump", name: name }, function () { table.reload(name); });
};

SvwsTable.prototype.saveView = function () {
	var table = this, name = prompt("Save the current layout as view:");
	if (name)
		this.manage({ type: "update", name: name, description: prompt("Description:", "") || "" },
			function () { table.reload(name); });
};

SvwsTable.prototype.renameView = function () {
	var table = this, oldName = this.selectedView();
	if (oldName)
		this.manage({ type: "edit", name: oldName }, function (answer) {
			var view = answer.getElementsByTagName("view")[0];
			var name = prompt("New name of the view:", oldName);
			if (name)
				table.manage({ type: "update", name: name, oldname: oldName,
					description: prompt("Description:", view ? view.getAttribute("description") : "") || "" },
					function () { table.reload(name); });
		});
};

SvwsTable.prototype.deleteView = function () {
	var table = this, name = this.selectedView();
	if (name && confirm("Delete the view \"" + name + "\"?"))
		this.manage({ type: "delete", name: name }, function () { table.reload(); });
};

/* The outline's view lists jump the part shown in targetId. */
function onJumpToView(targetId, name) {
	i_tables[document.getElementById(targetId).getAttribute("data-part-id")].jump(name);
}

document.addEventListener("DOMContentLoaded", function () {
	var targets = document.querySelectorAll(".part");
	for (var i = 0; i < targets.length; i++)
		i_tables[targets[i].getAttribute("data-part-id")] = new SvwsTable(targets[i]);
});

/* Downloads through the download servlet, in a hidden frame that shows itself when the answer is a
 * message instead of a file; printer-friendly pages open in a window of their own. */
function downloadUrl(uri, fields) {
	return "download?uriLocation=" + encodeURIComponent(uri) + fields;
}

function download(url) {
	var frame = document.getElementById("downloadFrame");
	if (!frame) {
		frame = document.createElement("iframe");
		frame.id = "downloadFrame";
		frame.style.cssText = "width:100%;height:120px;border:0";
		frame.onload = function () {
			var body = frame.contentDocument && frame.contentDocument.body;
			frame.style.display = body && body.innerHTML ? "block" : "none";
		};
		document.body.appendChild(frame);
	}
	frame.style.display = "none";
	frame.src = url;
}

function onDownloadPart(partId, format) {
	var target = document.querySelector('.part[data-part-id="' + partId + '"]');
	var url = downloadUrl(target.getAttribute("data-uri"), "&partId=" + partId + "&requestType=" + format);
	if (format == "printerfriendly")
		window.open(url);
	else
		download(url);
}

/* A menu of the formats at the clicked place. */
function showExportMenu(event, partId, formats) {
	var menu = document.createElement("div");
	menu.className = "pivotMenu";
	menu.style.left = event.pageX + "px";
	menu.style.top = event.pageY + "px";
	formats.forEach(function (format) {
		var item = document.createElement("div");
		item.textContent = "Download as " + format.toUpperCase();
		item.onclick = function () { onDownloadPart(partId, format); };
		menu.appendChild(item);
	});
	document.body.appendChild(menu);
	event.stopPropagation();
	document.addEventListener("click", function () { menu.remove(); }, { once: true });
}

function onTextExport(event, partId) {
	showExportMenu(event, partId, ["txt", "rtf"]);
}

/* type is the part's type: image objects and trees have no specification, so they go as rtf only. */
function onImageExport(event, partId, type) {
	showExportMenu(event, partId, type == "object" || type == "tree" ? ["rtf"] : ["png", "vizml", "xls", "rtf"]);
}

/* A lightweight table (render type FAST) has no specification to download. */
function onTableExport(event, partId, renderType) {
	showExportMenu(event, partId, renderType == "FAST" ? ["csv", "xls", "rtf"] : ["csv", "xls", "rtf", "vizml"]);
}

/* The outline's checked parts; the action numbers them as the outline ids without their "ID_". */
function onDownloadSelected() {
	var boxes = document.querySelectorAll("#outline input[type=checkbox]:checked"), ids = [];
	for (var i = 0; i < boxes.length; i++)
		ids.push(boxes[i].value.replace(/^ID_/, ""));
	var part = document.querySelector("#parts .part");
	if (ids.length == 0 || !part)
		return alert("Check the parts to download first.");
	download(downloadUrl(part.getAttribute("data-uri"), "&selectedItems=" + encodeURIComponent(ids.join(" "))
		+ "&requestType=" + document.getElementById("selectedFormat").value));
}
