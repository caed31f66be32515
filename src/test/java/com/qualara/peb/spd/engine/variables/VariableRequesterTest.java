/*
 * Checks the variable list VariableRequester returns for one repository file: the order under two
 * sort orders, and the subset a source list's filter lets through. Each check builds a fresh list
 * through customers, because sort and applyFilter change the list they are called on, as the
 * asserts on that same list show. Any attribute VariableRequester sets on the proxy session stays
 * there for the test's later calls.
 */
package com.qualara.peb.spd.engine.variables;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.Test;

import com.qualara.security.token.UserNameToken;
import com.qualara.uitools.ui_builder.definition.DialogDefinition;
import com.qualara.uitools.ui_builder.definition.VarListDefinition;

/** The variables of the sample data-provider file (two tables) read through the metadata stand-in. */
public class VariableRequesterTest {

	/**
	 * The file every call of this test reads; customers passes a null table, so the list comes
	 * from whichever table VariableRequester picks for null.
	 */
	private static final String SALES = "spsscr:///?id=3c5e0a7719b24f0e8d6a00000000000000d2";

	/**
	 * JUnit 4 creates a new instance for each test method, so each test gets an empty attribute
	 * map.
	 */
	private final HttpSession i_session = session();
	private final UserNameToken i_token = new UserNameToken("analyst", "analyst1");

	@Test
	public void sortsAndFilters() throws Exception {
		VariableList list = customers(null);
		// Alphanumeric order on names gives plain string order: id, income, joined, region,
		// segment.
		list.sort(VariableList.SortOrder.alphanumeric, VariableList.DisplayOption.names);
		assertEquals(Arrays.asList("id", "income", "joined", "region", "segment"), names(list));
		list = customers(null);
		// The expected order pins down how measurement order groups the same five variables.
		list.sort(VariableList.SortOrder.measurement, VariableList.DisplayOption.labels);
		assertEquals(Arrays.asList("region", "segment", "income", "id", "joined"), names(list));
		list = customers(null);
		// A one-panel dialog whose only source list has accepts='numeric scale'; its first panel
		// element is cast to VarListDefinition to build the filter.
		String dialog = "<dialog><panel><sourcelist id='s' accepts='numeric scale'/></panel></dialog>";
		list.applyFilter(new VariableFilter((VarListDefinition) DialogDefinition.read(
				new ByteArrayInputStream(dialog.getBytes(StandardCharsets.UTF_8))).getCurrentPanel().getPanelElement(0)));
		assertEquals(Arrays.asList("id", "income"), names(list));
	}

	private VariableList customers(String table) throws Exception {
		return VariableRequester.getVariableList(i_session, i_token, SALES, table);
	}

	private static List<String> names(VariableList list) {
		List<String> names = new ArrayList<String>();
		// Names are collected in iteration order, so the comparisons check order as well as
		// membership.
		list.iterator().forEachRemaining(item -> names.add(item.getName()));
		return names;
	}

	/** A session that only keeps attributes. */
	private static HttpSession session() {
		Map<Object, Object> attributes = new HashMap<Object, Object>();
		// setAttribute stores the pair, and the previous value that put returns is ignored because
		// setAttribute is void; every other method, getAttribute included, is answered by looking
		// up its first argument.
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class },
				(proxy, method, args) -> method.getName().equals("setAttribute") ? attributes.put(args[0], args[1])
						: attributes.get(args[0]));
	}
}
