/*
 * Drives table pivoting, undo and redo, and saved-view management through the portal servlets
 * against one sample document, then checks the paged undo stack on its own. Each servlet test
 * starts from launch(), which opens a fresh session and the document. The helpers post form
 * requests to the view or viewmgmt servlet and reduce the returned table to text, so assertions
 * compare cell text joined by single spaces. Pivot state lives in the server session, so the steps
 * inside one loop build on each other. Saved views outlast a session, and the tests that create
 * them delete them at the end.
 */
package com.qualara.peb.svws;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.qualara.peb.PortalServer;
import com.qualara.peb.svws.util.PagedIOStream;
import com.qualara.peb.svws.util.PagedUndoRedoStack;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 3, 4 and 5 through the servlets: pivoting the sample document's vizml table (part 4) and
 * lightweight table (part 5), undo and redo, and saved views.
 */
public class TableActionsTest {

	/**
	 * The whole form pair, URL-encoded once here so every request can prepend it unchanged.
	 */
	private static final String DOC = "uriLocation=" + URLEncoder.encode("spsscr:///?id=3c5e0a7719b24f0e8d6a00000000000000b1", StandardCharsets.UTF_8);
	/**
	 * Parts 4 and 5 hold the same table in two storage kinds, so each loop runs the same steps on
	 * both.
	 */
	private static final String[] PARTS = { "4", "5" };
	/**
	 * Expected text after table() has stripped the tags: the cells "Region", "North", "Product",
	 * "Tea", "120", "3.6" joined by single spaces, as the unpivoted table shows them.
	 */
	private static final String ORIGINAL = "Region North Product Tea 120 3.6";
	private static final String MOVED = "Region Region North South North South Product Tea 120 95";
	private static final String FLIPPED = "Product Tea Coffee Statistics Units Region North";

	@Before
	public void launch() throws Exception {
		PortalServer.newSession();
		assertTrue(PortalServer.get("/statistics-portal/launch?" + DOC).text().contains("Sales by Region"));
	}

	/** The part's table as text, after the request the form makes. */
	private static String table(String part, String form) throws Exception {
		String html = PortalServer.post("/statistics-portal/view", DOC + "&partId=" + part + form).text();
		// When the marker is absent, as on an error page, the whole page is returned unstripped,
		// so a failing contains() prints all of it.
		int start = html.indexOf("tableOutput");
		// Every tag becomes a space and then any run of whitespace becomes one space, so cell text
		// can be matched as a single line.
		return start < 0 ? html : html.substring(start).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
	}

	/**
	 * The action text is spliced in right after "facet.", so callers pass the rest of the action
	 * name, the closing quote and tag, and any parameters; this helper adds only the closing
	 * action element.
	 */
	private static String apply(String part, String action) throws Exception {
		return table(part, "&actionName=ApplyAction&xmlAction="
				+ URLEncoder.encode("<actions><action name=\"facet." + action + "</action></actions>", StandardCharsets.UTF_8));
	}

	/**
	 * Moves one dimension from target 2, position 1, to target 1, position 0; the resulting text
	 * is expected to match MOVED.
	 */
	private static String move(String part) throws Exception {
		return apply(part, "MoveFacetDimensionAction\"><parameter name=\"fromTarget\" value=\"2\"/>"
				+ "<parameter name=\"fromPosition\" value=\"1\"/><parameter name=\"toTarget\" value=\"1\"/>"
				+ "<parameter name=\"toPosition\" value=\"0\"/><parameter name=\"ensureLayerControlIsAdded\" value=\"true\"/>");
	}

	/**
	 * The form names the request type, part and view name, with spaces written as + as in form
	 * encoding.
	 */
	private static String views(String form) throws Exception {
		return PortalServer.post("/statistics-portal/viewmgmt", DOC + "&" + form).text();
	}

	@Test
	public void pivotsBothTableKinds() throws Exception {
		// The four steps build on each other in one session: the layer change applies to the moved
		// table, and the flip applies to that result.
		for (String part : PARTS) {
			assertTrue(part, table(part, "").contains(ORIGINAL));
			assertTrue(part, move(part).contains(MOVED));
			assertTrue(part, apply(part, "SetLayerValuesAction\"><parameter name=\"variableIds\" value=\"Year\"/>"
					+ "<parameter name=\"categories\" value=\"2024 \"/>").contains("Product Tea 130 100"));
			assertTrue(part, apply(part, "FlipFacetingAction\">").contains(FLIPPED));
		}
	}

	@Test
	public void undoesAndRedoes() throws Exception {
		for (String part : PARTS) {
			table(part, "");
			move(part);
			// One undo after a single move restores the original. A second undo, with no earlier
			// step left, gives a page without the interactive table markup, and redo then brings
			// the move back.
			assertTrue(part, table(part, "&actionName=UndoRedoAction&undoRedo=undo").contains(ORIGINAL));
			assertFalse(part, table(part, "&actionName=UndoRedoAction&undoRedo=undo").contains("interactiveTable"));
			assertTrue(part, table(part, "&actionName=UndoRedoAction&undoRedo=redo").contains(MOVED));
		}
	}

	/** Jumps before any pivot, then the document opened again in the same session: the part still works. */
	@Test
	public void jumpsThenOpensTheDocumentAgain() throws Exception {
		table("4", "");
		move("4");
		// Saved under the name Moved, this view outlasts the session that launch() replaces below.
		views("type=update&partId=4&name=Moved");
		for (String name : new String[] { "Moved", "-default+view-" }) {
			// Each name gets a fresh session, so a jump made in one pass leaves nothing behind for
			// the next.
			launch();
			table("4", "");
			views("type=jump&partId=4&name=" + name);
			// Opening the document again in the same session after a jump gives the stored table,
			// whichever view was jumped to.
			PortalServer.get("/statistics-portal/launch?" + DOC);
			assertTrue(name, table("4", "").contains(ORIGINAL));
		}
		// The saved view is shared beyond the session, so it is deleted to leave nothing for other
		// tests.
		views("type=delete&partId=4&name=Moved");
	}

	/** A saved view asked for by name while the table is still as stored, in a new session. */
	@Test
	public void showsASavedViewByName() throws Exception {
		table("4", "");
		move("4");
		apply("4", "FlipFacetingAction\">");
		views("type=update&partId=4&name=Named");
		launch();
		// Passing the name on the view request shows the saved view, even though the new session
		// has made no pivot.
		String named = table("4", "&name=Named");
		assertTrue(named, named.contains(FLIPPED));
		views("type=delete&partId=4&name=Named");
	}

	@Test
	public void savesListsRenamesDeletesAndJumpsToViews() throws Exception {
		for (String part : PARTS) {
			table(part, "");
			move(part);
			apply(part, "FlipFacetingAction\">");
			// The + in each name is a form-encoded space, so the popup lists the views as "Flipped
			// 4" and "Flipped 5".
			assertTrue(views("type=update&partId=" + part + "&name=Flipped+" + part + "&description=d").contains("result=\"success\""));
			// Jumping to the default view restores the original layout, and the jump that follows
			// returns to the saved, flipped one.
			assertTrue(views("type=jump&partId=" + part + "&name=-default+view-").contains("result=\"success\""));
			assertTrue(part, table(part, "").contains(ORIGINAL));
			views("type=jump&partId=" + part + "&name=Flipped+" + part);
			assertTrue(part, table(part, "").contains(FLIPPED));
		}
		// This name differs from the saved "Flipped 5" only in case, and the update is refused.
		assertTrue(views("type=update&partId=5&name=flipped+5").contains("result=\"failed\""));
		String all = views("type=popup");
		assertTrue(all, all.contains("name=\"Flipped 4\" partId=\"4\"") && all.contains("name=\"Flipped 5\" partId=\"5\""));
		// Adding partId filters the popup list to that part's views.
		assertFalse(views("type=popup&partId=4").contains("Flipped 5"));
		assertTrue(views("type=edit&partId=4&name=Flipped+4").contains("<view name=\"Flipped 4\" partId=\"4\" description=\"d\"/>"));
		// Giving oldname renames the existing view instead of adding a second one.
		assertTrue(views("type=update&partId=4&name=Renamed&oldname=Flipped+4").contains("result=\"success\""));
		String part4 = views("type=popup&partId=4");
		assertTrue(part4, part4.contains("Renamed") && !part4.contains("Flipped 4"));
		views("type=delete&partId=4&name=Renamed");
		views("type=delete&partId=5&name=Flipped+5");
		assertFalse(views("type=popup&partId=4").contains("Renamed"));
		// An unknown request type is answered with a message element rather than a result
		// attribute.
		assertTrue(views("type=bogus&partId=4").contains("class=\"message"));
	}

	/** The part's undo stack closes what it drops (redo entries a push discards, the oldest past
	 * fifteen) and keeps its place when there is nothing to redo. */
	@Test
	public void undoStackClosesWhatItDrops() throws Exception {
		PagedUndoRedoStack stack = new PagedUndoRedoStack();
		// Trace: after 0, 1 and 2 are pushed, the undo at i == 3 steps back from 2, so pushing 3
		// discards 2 as a redo entry and closes it. Pushing 3 through 16 then leaves 16 kept
		// entries (0, 1, 3 to 16). That is one past fifteen, so only the oldest, 0, is dropped and
		// closed, and 1 stays open.
		PagedIOStream[] entries = new PagedIOStream[17];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new PagedIOStream();
			if (i == 3)
				stack.undo();
			stack.push(entries[i]);
		}
		assertTrue(entries[2].isClosed());
		assertTrue(entries[0].isClosed());
		assertFalse(entries[1].isClosed());
		// Nothing is left to redo after the last push, so redo throws. Undo still returns
		// entries[15], the one below the newest, which shows the failed redo moved nothing.
		assertThrows(IndexOutOfBoundsException.class, stack::redo);
		assertSame(entries[15], stack.undo());
	}
}
