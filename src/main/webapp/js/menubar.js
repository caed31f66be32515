/* The variable list options menu. The page holds it in the span "S<id>" as
   <xml id="<id>"><menubar><menupopup icon=".."><menucmd icon=".." menutext=".." oncmd=".."/>
   <menusep/>...</menupopup></menubar></xml>; initMenuBar turns it into a button (the popup's icon)
   opening the list of commands; a command's icon marks the current choice. */

function initMenuBar(id) {
	var xml = document.getElementById(id), span = document.getElementById('S' + id);
	var popup = xml.getElementsByTagName('menupopup')[0];
	xml.style.display = 'none';
	var button = document.createElement('img');
	button.className = 'menuButton';
	button.src = popup.getAttribute('icon');
	var list = document.createElement('div');
	list.className = 'menuPopup';
	for (var i = 0; i < popup.children.length; i++) {
		var item = popup.children[i], entry = document.createElement('div');
		if (item.tagName.toLowerCase() == 'menusep') {
			entry.className = 'menuSeparator';
		} else {
			entry.className = 'menuCommand';
			var icon = document.createElement(item.getAttribute('icon') ? 'img' : 'span');
			icon.className = 'menuIcon';
			if (item.getAttribute('icon'))
				icon.src = item.getAttribute('icon');
			entry.appendChild(icon);
			entry.appendChild(document.createTextNode(item.getAttribute('menutext')));
			entry.onclick = new Function(item.getAttribute('oncmd'));
		}
		list.appendChild(entry);
	}
	button.onclick = function (event) {
		list.style.display = list.style.display == 'block' ? 'none' : 'block';
		event.stopPropagation();
	};
	document.addEventListener('click', function () {
		list.style.display = 'none';
	});
	span.appendChild(button);
	span.appendChild(list);
}
