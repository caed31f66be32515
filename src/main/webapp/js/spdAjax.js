/* The dialog form's dynamic lists: a list whose options come from the variables placed in a target
   list (its dynamic_source names the target) is refilled when they change: with their names at
   once, or with their value labels or custom attribute values from the DynamicListAction. */

function spdRefreshDynamicLists(target) {
	var lists = document.querySelectorAll('select[dynamic_source="' + target.id + '"]');
	var names = [];
	if (target.tagName == 'SELECT') {
		for (var i = 0; i < target.options.length; i++)
			names.push(target.options[i].value);
	} else if (spdHidden(target.id).value != '') {
		names.push(spdHidden(target.id).value);
	}
	for (var i = 0; i < lists.length; i++) {
		if (lists[i].getAttribute('source_type') == 'variable_names')
			spdFillList(lists[i], names);
		else
			spdLoadList(lists[i], names);
	}
}

function spdFillList(list, names) {
	while (list.options.length > 0)
		list.remove(0);
	for (var i = 0; i < names.length; i++)
		list.appendChild(new Option(names[i], names[i]));
}

function spdLoadList(list, names) {
	var dataset = document.getElementById('activeDataSetURI');
	var table = document.getElementById('activeDataSetTable');
	var url = '?actionName=DynamicListAction&source_type=' + encodeURIComponent(list.getAttribute('source_type'))
		+ '&use_values=' + encodeURIComponent(list.getAttribute('use_values') || 'false')
		+ '&custom_attr_name=' + encodeURIComponent(list.getAttribute('custom_attr_name') || '')
		+ '&dataset.uri=' + encodeURIComponent(dataset ? dataset.value : '')
		+ '&dataset.table=' + encodeURIComponent(table ? table.value : '');
	for (var i = 0; i < names.length; i++)
		url += '&variable=' + encodeURIComponent(names[i]);
	var request = new XMLHttpRequest();
	request.open('GET', url);
	request.onload = function () {
		var holder = document.createElement('div');
		holder.innerHTML = request.responseText;
		var answer = holder.getElementsByTagName('select')[0];
		list.innerHTML = answer ? answer.innerHTML : '';
	};
	request.send();
}
