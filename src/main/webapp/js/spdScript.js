/* The dialog pages' script: the controls of the generated dialog form (check boxes, check groups,
   radio sub-groups, moving variables between the source list and the target lists), its submit with
   validation, and its buttons (cancel, help, change dataset, sub-dialogs, variable list options). */

var g_spdSource = null;

function spdText(key) {
	return typeof g_spdTranslatables != 'undefined' && g_spdTranslatables[key] ? g_spdTranslatables[key] : key;
}

/* The field posting a control's value: the visible control has the id, the posted one the name. */
function spdHidden(id) {
	var fields = document.getElementsByName(id);
	for (var i = 0; i < fields.length; i++) {
		if (fields[i] != document.getElementById(id))
			return fields[i];
	}
	return null;
}

function spdShow(id, display) {
	var element = document.getElementById(id);
	if (element)
		element.style.display = display;
}

/* Sends the form to another action, without its validation. */
function spdSubmitTo(form, action) {
	form.action = '?actionName=' + action;
	form.submit();
}

/* ----- check boxes, check groups, radio sub-groups ----- */

function onSpdCheckClicked(box) {
	spdHidden(box.id).value = box.checked ? 'true' : 'false';
}

/* The first check box of a check group enables the rest of the group. */
function onSpdCheckGroupClicked(box) {
	onSpdCheckClicked(box);
	spdEnable(box.closest('fieldset'), box.checked, box.id);
}

/* A radio item's sub-group is enabled while the item is chosen. */
function onPerformRadioGroupToggling(radio) {
	var items = document.getElementsByName(radio.name);
	for (var i = 0; i < items.length; i++) {
		var group = spdSubGroup(items[i]);
		if (group)
			spdEnable(group, items[i].checked && !items[i].disabled);
	}
}

function spdSubGroup(radio) {
	var next = radio.closest('table').nextElementSibling;
	return next && next.tagName == 'DIV' ? next : null;
}

/* Enables or disables the controls in a container (but those of the control except), then applies
   the rules of the groups inside it again. */
function spdEnable(container, enabled, except) {
	var controls = container.querySelectorAll('input, select, button, label, fieldset, div.spdStatic');
	for (var i = 0; i < controls.length; i++) {
		var control = controls[i];
		if (except && (control.id == except || control.name == except || control.id == except + '_label'))
			continue;
		if (enabled)
			control.removeAttribute('disabled');
		else
			control.setAttribute('disabled', 'true');
	}
	if (!enabled)
		return;
	var rules = container.querySelectorAll('input.spdRadio, input[onclick^="onSpdCheckGroupClicked"]');
	for (var i = 0; i < rules.length; i++) {
		if (rules[i].type == 'radio') {
			var group = spdSubGroup(rules[i]);
			if (group)
				spdEnable(group, rules[i].checked && !rules[i].disabled);
		} else if (rules[i].id != except) {
			spdEnable(rules[i].closest('fieldset'), rules[i].checked && !rules[i].disabled, rules[i].id);
		}
	}
}

/* ----- moving variables between the source list and the target lists ----- */

function spdSource() {
	return g_spdSource || document.querySelector('select[isMove]');
}

function spdTargetOf(button) {
	return button.parentNode.nextElementSibling.querySelector('select[isTarget], input[readonly]');
}

function spdButtonOf(target) {
	return target.closest('td').previousElementSibling.querySelector('button[isAdd]');
}

/* Points a target's button at the target (add) or back at the source (remove). */
function spdSetButton(button, add, enabled) {
	button.setAttribute('isAdd', add ? 'true' : 'false');
	button.disabled = !enabled;
	button.title = spdText(add ? 'spd/addVariableButtonTip' : 'spd/removeVariableButtonTip');
	var image = button.getElementsByTagName('img')[0];
	image.src = image.src.replace(/arrow_button_image[^\/]*\.png$/,
			'arrow_button_image' + (enabled ? (add ? '' : '_left') : '_disabled') + '.png');
}

function onSpdSrcFocus(source) {
	g_spdSource = source;
	var buttons = document.querySelectorAll('button[isAdd]');
	for (var i = 0; i < buttons.length; i++)
		spdSetButton(buttons[i], true, source.selectedIndex >= 0);
}

function onSpdMultiFocus(target) {
	spdSetButton(spdButtonOf(target), false, target.selectedIndex >= 0);
}

function onSpdSingleFocus(target) {
	spdSetButton(spdButtonOf(target), false, target.value != '');
}

/* Whether the target of a button takes a variable: its type and level (or, for a multiple response
   set, MRS) must be among those the button's filter names. */
function spdAccepts(button, option) {
	var filter = (button.getAttribute('filter') || '').replace(/[\[\]\s]/g, '').split(',');
	var info = (option.getAttribute('varInfo') || '').split(',');
	if (info.indexOf('MRS') >= 0)
		return filter.indexOf('MRS') >= 0;
	for (var i = 0; i < info.length; i++) {
		if (info[i] != '' && filter.indexOf(info[i]) < 0)
			return false;
	}
	return true;
}

/* Takes at most max of the source's selected variables the button's target accepts: a move source
   gives them up, a copy source gives copies. */
function spdTake(button, max) {
	var source = spdSource(), taken = [];
	var move = source.getAttribute('isMove') == 'true';
	for (var i = 0; i < source.options.length && taken.length < max; i++) {
		var option = source.options[i];
		if (option.selected && spdAccepts(button, option))
			taken.push(move ? option : option.cloneNode(true));
	}
	for (var i = 0; i < taken.length; i++) {
		if (move)
			source.removeChild(taken[i]);
		taken[i].selected = false;
	}
	return taken;
}

/* Returns a variable to a move source, in its place there. */
function spdGiveBack(option) {
	var source = spdSource();
	if (source.getAttribute('isMove') != 'true')
		return;
	option.selected = false;
	var index = +option.getAttribute('originalIndex');
	for (var i = 0; i < source.options.length; i++) {
		if (+source.options[i].getAttribute('originalIndex') > index) {
			source.insertBefore(option, source.options[i]);
			return;
		}
	}
	source.appendChild(option);
}

/* The hidden list posting a multiple target's variables holds them all, selected. */
function spdPost(target) {
	var posted = spdHidden(target.id);
	while (posted.options.length > 0)
		posted.remove(0);
	for (var i = 0; i < target.options.length; i++)
		posted.appendChild(new Option('', target.options[i].value, true, true));
}

function onSpdTargetMulti(button) {
	var target = spdTargetOf(button);
	var add = button.getAttribute('isAdd') == 'true';
	if (add) {
		var taken = spdTake(button, Infinity);
		for (var i = 0; i < taken.length; i++)
			target.appendChild(taken[i]);
	} else {
		for (var i = target.options.length - 1; i >= 0; i--) {
			if (target.options[i].selected)
				spdGiveBack(target.removeChild(target.options[i]));
		}
	}
	spdPost(target);
	spdSetButton(button, add, false);
	spdRefreshDynamicLists(target);
}

function onSpdTargetSingle(button) {
	var target = spdTargetOf(button), posted = spdHidden(target.id);
	var add = button.getAttribute('isAdd') == 'true';
	var taken = add ? spdTake(button, 1) : [];
	if (add && taken.length == 0)
		return;
	if (posted.value != '') {
		var current = new Option(target.value, posted.value);
		current.title = target.value;
		current.setAttribute('originalIndex', target.getAttribute('originalIndex'));
		current.setAttribute('varInfo', target.getAttribute('varInfo') || '');
		spdGiveBack(current);
	}
	var option = taken[0];
	target.value = option ? option.text : '';
	posted.value = option ? option.value : '';
	target.setAttribute('originalIndex', option ? option.getAttribute('originalIndex') : '');
	target.setAttribute('varInfo', option ? option.getAttribute('varInfo') || '' : '');
	target.className = option ? 'spdTargetSingle_highlighted' : 'spdTargetSingle';
	spdSetButton(button, add, false);
	spdRefreshDynamicLists(target);
}

/* ----- submit and validation ----- */

function onSpdSubmit(form) {
	var fields = form.querySelectorAll('[isRequired], input[parseType]');
	for (var i = 0; i < fields.length; i++) {
		var message = spdCheck(fields[i]);
		if (message) {
			alert(message);
			return false;
		}
	}
	var method = form.getAttribute('validateMethod');
	return !(method && typeof window[method] == 'function' && !window[method](form));
}

/* The message for a field whose value is missing or not of its kind, or null. */
function spdCheck(field) {
	if (field.disabled)
		return null;
	var value = spdValue(field);
	if (field.getAttribute('isRequired') == 'true' && value == '')
		return spdText(field.tagName == 'FIELDSET' ? 'spd/js/error/groupValueRequired' : 'spd/js/error/valueRequired');
	var type = field.getAttribute('parseType');
	if (value == '' || !type || type == 'text')
		return null;
	if (type == 'variableName')
		return spdCheckName(value);
	if (type == 'integer' && !/^[-+]?\d+$/.test(value))
		return spdText('spd/js/error/notInteger');
	var number = Number(value);
	if (isNaN(number))
		return spdText('spd/js/error/notNumber');
	if (field.hasAttribute('minValue') && number < Number(field.getAttribute('minValue')))
		return spdText('spd/js/error/minExceeded');
	if (field.hasAttribute('maxValue') && number > Number(field.getAttribute('maxValue')))
		return spdText('spd/js/error/maxExceeded');
	return null;
}

function spdValue(field) {
	if (field.tagName == 'FIELDSET') {
		var controls = field.querySelectorAll('input, select');
		for (var i = 0; i < controls.length; i++) {
			var control = controls[i];
			if ((control.type == 'checkbox' || control.type == 'radio') ? control.checked
					: control.tagName == 'SELECT' ? control.selectedIndex >= 0 : control.type != 'hidden' && control.value != '')
				return 'x';
		}
		return '';
	}
	if (field.tagName == 'SELECT')
		return field.options.length > 0 ? 'x' : '';
	if (field.readOnly)
		return spdHidden(field.id).value;
	return field.value.replace(/^\s+|\s+$/g, '');
}

/* A variable name starts with a letter or @, does not end with . or _, holds letters, digits and
   . _ $ # @ only, and is no reserved word. */
function spdCheckName(name) {
	if (!/^[A-Za-z@\u00C0-\uFFFF]/.test(name))
		return spdText('spd/js/error/illegalFirstChar');
	if (/[._]$/.test(name))
		return spdText('spd/js/error/illegalLastChar');
	if (!/^[\w.$#@\u00C0-\uFFFF]+$/.test(name))
		return spdText('spd/js/error/illegalChar');
	if (/^(ALL|AND|BY|EQ|GE|GT|LE|LT|NE|NOT|OR|TO|WITH)$/i.test(name))
		return spdText('spd/js/error/reservedWord');
	return null;
}

/* ----- buttons ----- */

function onSpdCancel(button) {
	window.history.back();
}

function onSpdHelp(url) {
	window.open(url, 'spdHelp', 'width=640,height=480,resizable=yes,scrollbars=yes');
}

/* Back to the dataset page; the answers so far are kept for the dialog. */
function onSpdChangeDataSet(button) {
	spdSubmitTo(button.form, 'LaunchAction&isDataSetChange=true');
}

function onSpdSubDialog(mainId, subDialogId) {
	spdShow(mainId, 'none');
	spdShow('spdNavigateButtons', 'none');
	spdShow(subDialogId, 'block');
}

function onSpdSubDialogClose(mainId, subDialogId) {
	spdShow(subDialogId, 'none');
	spdShow(mainId, '');
	spdShow('spdNavigateButtons', '');
}

/* A choice of the variable list options menu: the form is shown again with the user's new
   preference, keeping the answers so far. */
function onVariablePrefChange(menuId, preference, value) {
	spdSubmitTo(document.getElementById('mainForm'),
			'LaunchAction&preferenceChange_' + preference + '=' + encodeURIComponent(value));
}

function showSpdErrorDetails() {
	var details = document.getElementById('stackTrace');
	details.style.display = details.style.display == 'none' ? 'block' : 'none';
}

/* The wait page shows the link to the portal's job list and the e-mail choice when it runs inside
   the portal. */
function displayPebControls() {
	if (top != window && top.gotoMyReports) {
		spdShow('in_peb_myjobs', 'block');
		spdShow('in_peb_email', 'block');
	}
}

/* "Notify Me" on the wait page: hands the portal page the job's event and what to send (a link to
   the results or the results attached), and confirms it. */
function onEventNotify(button, eventID) {
	var attach = document.getElementById('radio_attach');
	if (top.notifyOnEvent)
		top.notifyOnEvent(eventID, attach && attach.checked ? 'attachment' : 'hyperlink');
	button.disabled = true;
	spdShow('notifySuccessMessage', 'block');
}
