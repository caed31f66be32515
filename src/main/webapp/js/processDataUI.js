/* The dataset page's script: its tabs (repository, file server) and its body frame, which shows a
   folder through the FileBrowseAction. A chosen row fills the hidden dataset fields and enables Open;
   a data-provider file's table is chosen from the list the TableListAction sends. The functions
   named in the frame's rows and breadcrumbs are called on this page (the frame's parent). */

var g_spdPanel = 'populateRepositoryPanel';
var g_spdTabs = [];
var g_spdRow = null;

function onLoad() {
	var frame = document.getElementById('bodyFrame');
	frame.onload = spdFrameLoaded;
	document.body.style.overflow = 'auto';
	var tabs = document.getElementById('tabsFrame');
	if (tabs) {
		document.getElementById('tabsRow').style.display = '';
		var doc = tabs.contentDocument;
		doc.open();
		doc.write('<body style="margin:6px;font:12px sans-serif"></body>');
		doc.close();
		spdTab(doc, 0, 'Repository');
		spdTab(doc, 1, document.getElementById('fileServerTabName').value);
	}
	onSpdSelectTab(+document.getElementById('lastVisitedTab').value);
}

function spdTab(doc, index, text) {
	var link = doc.createElement('a');
	link.href = '#';
	link.style.marginRight = '16px';
	link.textContent = text;
	link.onclick = function () { onSpdSelectTab(index); return false; };
	doc.body.appendChild(link);
	g_spdTabs[index] = link;
}

/* Shows the last folder visited on the repository (0) or file server (1) tab. */
function onSpdSelectTab(index) {
	for (var i = 0; i < g_spdTabs.length; i++)
		g_spdTabs[i].style.fontWeight = i == index ? 'bold' : 'normal';
	spdBrowse(index == 1 ? 'populateFileServerPanel' : 'populateRepositoryPanel', null, null);
}

/* Loads a folder (the last one visited when uri is null) into the body frame. */
function spdBrowse(panel, uri, label) {
	g_spdPanel = panel;
	spdChoose(null, '', '');
	var url = '?actionName=FileBrowseAction&callbackFnName=' + panel
		+ '&uriLocation=' + encodeURIComponent(document.getElementById('uriLocation').value);
	url += uri == null ? '&selectLastURI=true'
		: '&searchFolderURI=' + encodeURIComponent(uri) + '&sourceLabel=' + encodeURIComponent(label);
	document.getElementById('bodyFrame').src = url;
}

/* The frame takes this page's style sheets and the height of its content. */
function spdFrameLoaded() {
	var frame = document.getElementById('bodyFrame'), doc = frame.contentDocument;
	var links = document.querySelectorAll('link[rel=stylesheet]');
	for (var i = 0; i < links.length; i++)
		doc.head.appendChild(doc.importNode(links[i], true));
	frame.style.height = (doc.documentElement.scrollHeight + 20) + 'px';
}

function populateRepositoryPanel(label, uri) {
	spdBrowse('populateRepositoryPanel', uri, label);
}

function populateFileServerPanel(label, uri) {
	spdBrowse('populateFileServerPanel', uri, label);
}

/* A breadcrumb or the up-one-folder icon. */
function updateFileNavPath(label, uri, panel) {
	spdBrowse(panel, uri, label);
}

function onFileDirSelect(row, label, uri) {
	spdBrowse(g_spdPanel, uri, label);
}

/* Marks the chosen row and fills the hidden dataset fields; Open is enabled once a dataset is set. */
function spdChoose(row, uri, table) {
	if (g_spdRow)
		g_spdRow.style.backgroundColor = '';
	g_spdRow = row;
	if (row)
		row.style.backgroundColor = '#cdd9ea';
	document.getElementById('dataSetID').value = uri;
	document.getElementById('datasetTableID').value = table;
	document.getElementById('datasetSearchOpenButton').disabled = uri == '';
}

/* A repository data file: its URI is the id of the chosen version label; a data-provider file also
   needs its table. */
function onSpdSelectDataSetRow(row, isDPD) {
	var labels = row.getElementsByTagName('select')[0];
	var uri = labels.options[labels.selectedIndex].id;
	spdChoose(row, uri, '');
	var holder = row.ownerDocument.getElementById('dpdTablesList_div');
	if (!holder)
		return;
	var tables = holder.getElementsByTagName('select')[0];
	if (tables) {
		tables.disabled = true;
		tables.options.length = 0;
	}
	if (isDPD)
		spdLoadTables(holder, uri);
}

function onSpdChangeDataSetLabel(labels, isDPD) {
	onSpdSelectDataSetRow(labels.closest('tr'), isDPD);
}

function onFileServerSelectDataSetRow(row, uri) {
	spdChoose(row, uri, '');
}

/* Asks the TableListAction for the file's tables ("uri--spdRowIDSep--<select>"); Open waits for it. */
function spdLoadTables(holder, uri) {
	document.getElementById('datasetSearchOpenButton').disabled = true;
	holder.innerHTML = holder.getAttribute('loadingMessage');
	var request = new XMLHttpRequest();
	request.open('GET', '?actionName=TableListAction&uriLocation='
		+ encodeURIComponent(document.getElementById('uriLocation').value) + '&dataset.uri=' + encodeURIComponent(uri));
	request.onload = function () {
		var parts = request.responseText.split('--spdRowIDSep--');
		if (parts.length > 1 && parts[0] != document.getElementById('dataSetID').value)
			return;
		holder.innerHTML = parts.length > 1 ? parts[1] : request.responseText;
		var tables = holder.getElementsByTagName('select')[0];
		if (!tables)
			return;
		tables.onchange = function () {
			document.getElementById('datasetTableID').value = tables.value;
		};
		tables.onchange();
		holder.ownerDocument.getElementById('dpdTablesList_label').removeAttribute('disabled');
		document.getElementById('datasetSearchOpenButton').disabled = false;
	};
	request.send();
}

function onSpdDataSetSubmit(button) {
	button.form.submit();
}
