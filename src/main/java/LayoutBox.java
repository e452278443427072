/*
 * Lays out and paints a tree of boxes whose children are either nested LayoutBox objects or
 * byte-array nodes that carry a type byte, a packed position, a packed size and typed attributes.
 * layout walks the children in order: it flows inline nodes into lines, splits text into runs by
 * character width, and stacks block children below each other, writing each item's position
 * through flushSegment. page.layoutItems holds the items of the line being built between flushes,
 * and page.pendingRuns holds the runs of the text node being split. The limit field records
 * whether a box needs layout again: propagateLimit and invalidate lower it, layout sets it back to
 * Short.MAX_VALUE and returns at once when it already holds that value. paint later reads the same
 * packed fields, scaling them when the page is fixed or zoomed, and draws each node by its type.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LayoutBox {
	/**
	 * Child slots; each used slot holds either a nested LayoutBox or a byte[] node, and only the
	 * first childCount entries are read by any loop here.
	 */
	Object[] children = null;
	/**
	 * Count of used entries in children; indexOfChild, layout, layoutTable and paint all stop at
	 * it.
	 */
	short childCount = 0;
	/**
	 * Enclosing box, null for the root; propagateLimit climbs through it and layout reads its
	 * content width when no width is passed in.
	 */
	LayoutBox parent = null;
	/**
	 * Node bytes of this box: byte 0 is the type, offset 1 holds the packed x/y, offset 5 the
	 * packed width/height, a short at offset 9 gives the length of the typed attributes that start
	 * at offset 11, and table-driven values follow them.
	 */
	byte[] attributes = null;
	// Short.MAX_VALUE while the layout is up to date; lowered to mark that children need layout
	short limit = Short.MAX_VALUE;

	/**
	 * Room for 16 children is allocated up front; nothing in this class grows the array.
	 */
	public LayoutBox() {
		children = new Object[16];
	}

	/**
	 * Lowers limit to childIndex on this box, then on each ancestor to the index of the box below
	 * it, so every box on the path is laid out again. Example: child 3 changes, this box goes from
	 * Short.MAX_VALUE to 3; if this box is child 1 of its parent, the parent's limit becomes 1.
	 */
	public final void propagateLimit(int childIndex) {
		LayoutBox node = this;
		// The walk stops at the first box whose limit is already at or below the index, or at the
		// root; a box not found in its parent passes -1 upward.
		while (childIndex < node.limit) {
			node.limit = (short) childIndex;
			if (node.parent == null)
				break;
			LayoutBox parent = node.parent;
			childIndex = parent.indexOfChild(node);
			node = parent;
		}
	}

	/**
	 * Sets limit to 0 here and, recursively, on every nested LayoutBox child, so the next layout
	 * of each of them runs; the index argument is not read and object is only handed down.
	 */
	public final void invalidate(int i, Object object) {
		// A negative limit is left as it is, which keeps Short.MIN_VALUE, the value that makes
		// layout skip all children.
		if (limit > 0)
			limit = 0;
		for (int j = 0; j < childCount; j++)
			if (children[j] instanceof LayoutBox) {
				((LayoutBox) children[j]).limit = 0;
				((LayoutBox) children[j]).invalidate(0, object);
			}
	}

	/**
	 * Compares by identity and scans from the last child, so the last matching slot wins; -1 when
	 * the object is not a child.
	 */
	public final int indexOfChild(Object object) {
		for (int i = childCount - 1; i >= 0; i--)
			if (children[i] == object)
				return i;

		return -1;
	}

	/**
	 * Computes this box's width and height and the position of every placed child. parentWidth
	 * other than -1 is taken as the content width itself; -1 means it is derived from the parent
	 * or the view. The result is written into the packed size at offset 5, while the box's own
	 * position at offset 1 is set by whoever places it. layoutFlags bits 1, 2 and 4 select table
	 * handling and width shrinking as traced below.
	 */
	public final void layout(int parentWidth, int layoutFlags, BrowserPage page) {
		// A box marked up to date keeps its stored size and its children's positions.
		if (limit == Short.MAX_VALUE)
			return;

		// The old limit is kept only to test for Short.MIN_VALUE; limit is reset before the
		// children run so that a propagateLimit call made during this pass marks the box dirty
		// again for the next one.
		short oldLimit = limit;
		limit = Short.MAX_VALUE;

		int fixedWidth = 0;
		// content area width of this box
		int parentContentWidth;
		// An explicit width is used unchanged and fixedWidth stays 0.
		if (parentWidth != -1)
			parentContentWidth = parentWidth;
		else {
			// without a parent the view width is used, otherwise the parent's content area
			if (parent == null)
				parentContentWidth = page.viewWidth;
			else if ((parentContentWidth = getPackedWidth(parent.attributes, 5)
					- getAttribute(parent.attributes, 106)
					- getAttribute(parent.attributes, 107)
					- getAttribute(parent.attributes, 110)
					- getAttribute(parent.attributes, 111) - getAttribute(attributes, 102)
					- getAttribute(attributes, 103)) <= 0)
				parentContentWidth = 0;

			// a negative declared width is a percentage of the available width
			short declaredWidth = (short) getAttribute(attributes, 14);
			// A negative declared width is a percentage: -50 with 300 available gives 150; 120
			// gives 120; 0 means no declared width.
			fixedWidth = declaredWidth < 0 ? parentContentWidth * -declaredWidth / 100 : declaredWidth;
			// A declared width only narrows the box: 400 with 300 available leaves 300.
			if (fixedWidth > 0 && fixedWidth < parentContentWidth)
				parentContentWidth = fixedWidth;
		}

		// apply content area width.
		setPackedValue(attributes, 5, parentContentWidth,
				getPackedHeight(attributes, 5));

		// Short.MIN_VALUE makes the loop start past the end, so no child is placed and only the
		// margins and the final size are computed; any other stored limit restarts from the first
		// child.
		int i = oldLimit == Short.MIN_VALUE ? Short.MAX_VALUE : 0;
		// Height of the line being built; it stays 0 while the line holds nothing, which makes
		// flushSegment add no paragraph gap.
		int currentHeight = 0;
		// position of the next character in the current text node
		int tokenPosition = -1;
		// The first line starts below the top values 105 and 109 of this box.
		int currentY = getAttribute(attributes, 105)
				+ getAttribute(attributes, 109);
		int contentLeft = getAttribute(attributes, 106)
				+ getAttribute(attributes, 110);
		// Width for lines: content width minus left values 106 and 110 and right values 107 and
		// 111. Example: 300 with 4 and 1 on each side gives 290.
		int containerWidth = parentContentWidth
				- contentLeft
				- getAttribute(attributes, 107)
				- getAttribute(attributes, 111);

		// cache line height
		int lineHeight = getAttribute(attributes, 25);

		// A type 19 box whose statusTable attribute 0 is 1, laid out without flag 1, passes flag 2
		// on to its children; with flag 1 such a box is handed to layoutTable by its parent
		// instead of this method.
		if (attributes[0] == 19
				&& findAttribute(attributes, BrowserPage.statusTable, 0) == 1
				&& !Util.hasFlag(layoutFlags, 1))
			layoutFlags = Util.setFlag(layoutFlags, 2);

		// widest line so far, or -1 when the box keeps its full width
		int wrapAt = attributes[0] != 21 && !Util.hasFlag(layoutFlags, 4)
				|| !Util.hasFlag(layoutFlags, 2) || parentWidth != -1
				|| fixedWidth == parentContentWidth ? -1 : 0;

		// Non-null while a text node is only partly placed; it survives between loop passes
		// because the text case revisits the same child without advancing i.
		char[] tokenChars = null;
		// Font of the text node being split, resolved once when the node is first visited.
		int fontIndex = 0;
		// first layout item that belongs to this box
		int itemStart = page.layoutItems.size();
		// Width still free on the current line; lineGap is subtracted after each item, so it can
		// drop below zero.
		int segmentRemaining = containerWidth;

		nextChild: while (i < childCount) {
			// Node bytes that stand for child i; its type byte selects the case below.
			byte[] current = BrowserPage.nodeBytes(this, i);
			// Children whose type fails isBlockTag are skipped and get no position from this pass.
			if (!BrowserPage.isBlockTag(current[0])) {
				i++;
				continue;
			}

			switch (current[0]) {
				// Each pass over a text node places one run: characters are added until the next
				// one does not fit; the run is then queued and the same child is visited again,
				// which starts a new line because the next character is wider than the space left.
				case 0: {
					// text node: split it into runs that fit on the lines
					if (tokenChars == null) {
						// lookupText resolves the characters through the node's textRefTable
						// attribute 0 into page.textChunks.
						tokenChars = lookupText(current, page);
						tokenPosition = 0;
						// A font of -1 means the page default font.
						if ((fontIndex = getAttribute(current, 1)) == -1)
							fontIndex = page.defaultFont;
					}

					// Width of the next character, or 0 once every character is placed; an empty
					// text goes straight to the final run with width 0.
					int charWidth = tokenPosition == tokenChars.length ? 0
							: Util.charWidth(fontIndex, tokenChars[tokenPosition]);
					// if we do not have enough width for current char,
					// make a new line
					if (charWidth > segmentRemaining) {
						// A line that holds anything is at least as tall as the box's attribute
						// 25.
						if (currentHeight > 0)
							currentHeight = Math.max(currentHeight, lineHeight);
						// A line that wrapped counts as using the whole container width.
						if (wrapAt >= 0)
							wrapAt = Math.max(wrapAt, containerWidth);
						// The current line is closed; the text continues from the left edge of a
						// new line.
						currentY = flushSegment(page, currentY, contentLeft, containerWidth,
								currentHeight, segmentRemaining, itemStart);
						segmentRemaining = containerWidth;
						currentHeight = 0;
					}
					// the width of the characters in the current run
					int runWidth = 0;
					// The line is at least as tall as the text font, even for a zero-width run.
					currentHeight = Math.max(currentHeight,
							Util.fontHeight(fontIndex));
					while (true) {
						// The end of the text is reached: the last run is queued and the node is
						// finished.
						if (tokenPosition == tokenChars.length) {
							// the whole text is placed
							page.pendingRuns.addElement(createTextElement(
									tokenPosition,
									runWidth,
									Util.fontHeight(fontIndex)));
							// Moving to the next child and clearing tokenChars ends the revisiting
							// of this node.
							i++;
							tokenChars = null;
							// With more than one run, only the last run still has to join the
							// line, since each earlier run was added when its line filled; with a
							// single run the node itself joins the line, carrying the size
							// commitRuns copied into it.
							if (commitRuns(page, current)) {
								page.layoutItems
										.addElement(page.pendingRuns
												.lastElement());
								if (wrapAt >= 0)
									wrapAt = Math.max(wrapAt, containerWidth);
							} else {
								page.layoutItems.addElement(current);
								// The width used by this line so far counts towards the widest
								// line.
								if (wrapAt >= 0)
									wrapAt = Math.max(wrapAt, containerWidth
											- segmentRemaining);
							}

							// The queue must be empty before the next text node starts, because
							// commitRuns counts its entries.
							page.pendingRuns.removeAllElements();
							// The gap after the text is taken from the line like after any other
							// item.
							segmentRemaining -= page.lineGap;
							continue nextChild;
						}
						// A character wider than a whole empty line still takes that line, so
						// every run places at least one character.
						if (charWidth > segmentRemaining && segmentRemaining < containerWidth)
							break;
						// Width and position advance together; runWidth becomes the run's width
						// and tokenPosition its end index in the text.
						segmentRemaining -= charWidth;
						runWidth += charWidth;
						tokenPosition++;
						if (tokenPosition != tokenChars.length)
							charWidth = Util.charWidth(fontIndex, tokenChars[tokenPosition]);
					}
					// the line is full: close the run, the rest of the text continues on the next line
					page.pendingRuns.addElement(createTextElement(
							tokenPosition,
							runWidth,
							Util.fontHeight(fontIndex)));
					// A full line's run joins the current line so the next flush positions it; i
					// is not advanced.
					page.layoutItems.addElement(page.pendingRuns.lastElement());
					continue nextChild;
				}

				// the node is line break, flush current line
				case 2:
					// Line break: the pending line is closed even when it is empty, in which case
					// it adds no height.
					if (currentHeight > 0)
						currentHeight = Math.max(currentHeight, lineHeight);
					// Only the width actually used on this line counts, not the full container
					// width.
					if (wrapAt >= 0)
						wrapAt = Math.max(wrapAt, containerWidth
								- segmentRemaining);
					currentY = flushSegment(page, currentY, contentLeft, containerWidth,
							currentHeight, segmentRemaining, itemStart);
					segmentRemaining = containerWidth;
					currentHeight = 0;
					i++;
					continue nextChild;

				default: {
					// Type 25 nodes whose spanTable attribute 1 is 1 take no space; paint also
					// skips such boxes.
					if (current[0] == 25
							&& findAttribute(current, BrowserPage.spanTable, 1) == 1) {
						i++;
						continue nextChild;
					}

					// Nested boxes are laid out before they are placed so their size is known when
					// the line or stack needs it.
					if (BrowserPage.isListTag(current[0])) {
						// Under flag 1 a type 19 child whose statusTable attribute 0 is 1 goes
						// through layoutTable, which relays out its cells and rows and then the
						// child itself.
						if ((layoutFlags & 1) == 1
								&& current[0] == 19
								&& findAttribute(current, BrowserPage.statusTable, 0) == 1)
							((LayoutBox) children[i]).layoutTable(page);
						else {
							// Inside a type 21 box with flag 2, flag 4 is added and stays for the
							// remaining children, so later nested boxes flow inline instead of
							// stacking.
							if (attributes[0] == 21
									&& Util.hasFlag(layoutFlags, 2))
								layoutFlags |= 4;
							((LayoutBox) children[i]).layout(parentWidth,
									layoutFlags, page);
						}
					}
					// Stacking applies only to list-tag children that are not type 21 and only
					// while flag 4 is clear; other children fall through to inline placement.
					if (current[0] != 21
							&& (layoutFlags & 4) == 0
							&& BrowserPage.isListTag(current[0])) {
						// block child: close the current line and stack the child below it
						if (currentHeight > 0)
							currentHeight = Math.max(currentHeight, lineHeight);
						// A stacked child's width counts as one line towards the widest line.
						if (wrapAt >= 0)
							wrapAt = Math.max(wrapAt, getPackedWidth(
									current, 5));
						// the y where the block child starts, that is, after the pending line
						int childY = flushSegment(page, currentY, contentLeft,
								containerWidth, currentHeight,
								segmentRemaining, itemStart);
						// The pending line was closed by the flush, so the next inline item starts
						// a fresh line.
						segmentRemaining = containerWidth;
						// the first box in a row gets its own top margin
						if (i == 0 || !(children[i - 1] instanceof LayoutBox))
							childY += getAttribute(current, 101);
						// The child is placed at the content left plus its left margin 102, and at
						// the y after its top margin.
						setPackedValue(current, 1,
								contentLeft + getAttribute(current, 102),
								childY);
						// The child's height comes from its own layout, which ran above.
						childY += getPackedHeight(current, 5);
						// Adjacent stacked boxes share the larger margin: a bottom of 8 followed
						// by a top of 12 gives a gap of 12, not 20, which is why the top margin is
						// added only for a box that follows no other box.
						int bottomMargin = getAttribute(current, 104);
						// adjacent boxes share the larger of the two margins
						if (i != childCount - 1
								&& children[i + 1] instanceof LayoutBox)
							bottomMargin = Math
									.max(bottomMargin,
											getAttribute(
													((LayoutBox) children[i + 1]).attributes,
													101));
						// The next line or block starts below the child and its margin; the line
						// height is reset since nothing is pending.
						currentY = childY + bottomMargin;
						currentHeight = 0;
						i++;
						continue nextChild;
					}

					// An image node's size is filled in here from the resource list before it is
					// placed on the line.
					if (BrowserPage.isImageTag(current[0])) {
						// Type 3 reads its resource index from imageTable, type 17 from
						// objectTable; any other image type uses index 0. Any exception in this
						// block leaves the node's size as it was and layout goes on.
						int imageIndex = 0;
						try {
							if (current[0] == 3)
								imageIndex = findAttribute(current,
										BrowserPage.imageTable, 0);
							else if (current[0] == 17)
								imageIndex = findAttribute(current,
										BrowserPage.objectTable, 0);

							byte[] imageRef;
							// A resource entry that is a single byte 1 leaves the node's size
							// untouched; any other entry is decoded as an integer array whose
							// first two values are the size.
							if ((imageRef = (byte[]) page.resources.elementAt(imageIndex)) == null
									|| imageRef.length != 1
									|| imageRef[0] != 1) {
								int[] imageSize;
								if (imageRef != null)
									imageSize = Util.decodeIntArray(imageRef);
								else {
									// size not known yet
									if (Util.hasFlag(page.layoutFlags, 32))
										propagateLimit(i);
									// With no resource yet and page flag 32 set, propagateLimit
									// has just marked this box again so the next layout revisits
									// it; meanwhile a fallback size is used.
									imageSize = new int[2];
									String altText = null;
									if (current[0] == 3)
										altText = Util.readString(current,
												findAttribute(current, BrowserPage.imageTable, 1));
									else if (current[0] == 17)
										altText = Util.readString(current,
												findAttribute(current, BrowserPage.objectTable, 1));

									// Without alternative text the box is 18 by 14; with text it
									// is the text width plus 18, capped at the container width,
									// and at least 14 high.
									if (Util.isEmpty(altText)) {
										imageSize[0] = 18;
										imageSize[1] = 14;
									} else {
										imageSize[0] = Math.min(Util.measureText(
												page.defaultFont, altText) + 18, containerWidth);
										imageSize[1] = Math.max(14, Util
												.fontHeight(page.defaultFont));
									}
								}
								setPackedValue(current, 5, imageSize[0],
										imageSize[1]);
							}
						} catch (Exception e) {
						}
					}

					// Wide tags span the whole container width whatever size they had.
					if (BrowserPage.isWideTag(current[0]))
						setPackedValue(current, 5, containerWidth,
								getPackedHeight(current, 5));

					// A form node wider than the container is narrowed: types 61 and 52 to the
					// space left on the line, others to the full container width.
					if (BrowserPage.isFormTag(current[0])
							&& getPackedWidth(current, 5) > containerWidth) {
						if (current[0] != 61 && current[0] != 52)
							setPackedValue(current, 5, containerWidth,
									getPackedHeight(current, 5));
						else
							setPackedValue(current, 5, segmentRemaining,
									getPackedHeight(current, 5));
					}

					int itemWidth;
					// wrap to next line if the node does not fit
					if ((itemWidth = getPackedWidth(current, 5)) > segmentRemaining) {
						// The item does not fit the space left, so the line is closed first. When
						// the line is already empty its height is 0, the flush adds nothing, and
						// an oversized item is then placed on the fresh line anyway.
						if (currentHeight > 0)
							currentHeight = Math.max(currentHeight, lineHeight);
						if (wrapAt >= 0)
							wrapAt = Math.max(wrapAt, containerWidth);

						currentY = flushSegment(page, currentY, contentLeft, containerWidth,
								currentHeight, segmentRemaining, itemStart);
						segmentRemaining = containerWidth;
						currentHeight = 0;
					}
					// The line is as tall as its tallest item.
					currentHeight = Math.max(currentHeight,
							getPackedHeight(current, 5));
					page.layoutItems.addElement(current);
					if (wrapAt >= 0)
						wrapAt += itemWidth;
					// Zero-width items do not consume the gap between items.
					if (itemWidth > 0)
						segmentRemaining = segmentRemaining - itemWidth - page.lineGap;
					i++;
					continue nextChild;
				}
			}
		}
		// flush remaining line
		if (currentHeight > 0)
			currentHeight = Math.max(currentHeight, lineHeight);

		// Closes the last line, then adds the bottom values 108 and 112; attribute 15, read as 0
		// when absent, is a minimum height.
		currentY = Math.max(flushSegment(page, currentY, contentLeft, containerWidth,
				currentHeight, segmentRemaining, itemStart)
				+ getAttribute(attributes, 108)
				+ getAttribute(attributes, 112), getAttribute(attributes, 15));
		// wrapAt stays -1 unless the box is type 21 or flag 4 is set, flag 2 is set, no width was
		// passed in and no declared width filled the space. Otherwise the box shrinks to its
		// widest line plus its side values: content 300, container 290, widest 120 gives 130.
		int width = wrapAt >= 0 ? Math.min(parentContentWidth, wrapAt + parentContentWidth
				- containerWidth) : parentContentWidth;

		// The final width and height replace the interim height that flushSegment kept writing.
		setPackedValue(attributes, 5, width, currentY);
	}

	/**
	 * Reworks the widths of the type 21 cells in the type 20 rows of this box so each column is as
	 * wide as its widest cell, or, when that is too wide, so that free width is shared by the
	 * content area of each column; cells and rows are then laid out again. rows, cells and
	 * position are one-element arrays because navigator.nextNode receives cells and position as
	 * arrays.
	 */
	private void layoutTable(BrowserPage page) {
		LayoutBox[] rows = new LayoutBox[1];
		LayoutBox[] cells = new LayoutBox[1];
		int[] position = new int[1];
		int totalWidth = 0;
		// per column: { width, content area }
		Vector columns = new Vector(2);
		// Set to 1 when the natural column widths exceed the width of the box holding the last
		// row.
		int overflow = 0;

		// collect the widest cell of every column
		for (int i = 0; i < childCount; i++) {
			// First pass: each column keeps the widest cell width seen in any row.
			if (children[i] instanceof LayoutBox
					&& ((LayoutBox) children[i]).attributes[0] == 20) {
				rows[0] = (LayoutBox) children[i];
				int column = 0;
				for (int j = 0; j < rows[0].childCount; j++)
					if (rows[0].children[j] instanceof LayoutBox
							&& ((LayoutBox) rows[0].children[j]).attributes[0] == 21) {
						cells[0] = (LayoutBox) rows[0].children[j];
						int tdWidth = getPackedWidth(cells[0].attributes, 5);
						// A row with more cells than earlier rows opens new columns.
						if (column == columns.size())
							columns.addElement(new int[] { tdWidth, 0 });
						else {
							int[] sizes = (int[]) columns.elementAt(column);
							((int[]) columns.elementAt(column))[0] = Math.max(sizes[0], tdWidth);
						}
						// After each row, a row with fewer cells than an earlier row ends the
						// method with no changes.
						column++;
					}
				// rows with a different number of cells are not handled
				if (column != columns.size())
					return;
			}
		}

		// Without any cells there is nothing to balance.
		if (columns.size() <= 0)
			return;
		for (int i = 0; i < columns.size(); i++)
			totalWidth += ((int[]) columns.elementAt(i))[0];
		// rows[0] is the last row found, so its parent's width is the bound.
		if (totalWidth > getPackedWidth(rows[0].parent.attributes, 5))
			overflow = 1;

		if (overflow != 0) {
			// measure the content of every cell to spread the width by content area
			for (int i = 0; i < childCount; i++) {
				// Second pass, run only on overflow: each cell's content is walked to find a
				// minimum width and a content area.
				if (children[i] instanceof LayoutBox
						&& ((LayoutBox) children[i]).attributes[0] == 20) {
					rows[0] = (LayoutBox) children[i];
					int column = 0;
					for (int j = 0; j < rows[0].childCount; j++)
						if (rows[0].children[j] instanceof LayoutBox
								&& ((LayoutBox) rows[0].children[j]).attributes[0] == 21) {
							cells[0] = (LayoutBox) rows[0].children[j];
							int minWidth = 0;
							int area = 0;
							// -1 makes nextNode start from the first node of the cell; the walk
							// ends when it returns null.
							position[0] = -1;
							byte[] node;
							while ((node = page.navigator.nextNode(cells[0], null,
									268579833L, null, cells, position, 1)) != null) {
								int nodeHeight = getPackedHeight(node, 5);
								// Text nodes add the area of each stored run, or of the whole node
								// when commitRuns cleared its slot, and ask for at least four
								// times the width of a fixed sample string in their font.
								if (node[0] == 0) {
									int fontIndex = getAttribute(node, 1);
									int runsIndex;
									// A slot that commitRuns emptied stands for one run, as in paint.
									if ((runsIndex = findAttribute(node,
											BrowserPage.textRefTable, 1)) == -1
											|| page.tagTable.elementAt(runsIndex) == null)
										area += getPackedWidth(node, 5) * nodeHeight;
									else {
										byte[][] runs = (byte[][]) page.tagTable
												.elementAt(runsIndex);
										for (int k = 0; k < runs.length; k++)
											area += getPackedWidth(runs[k], 5)
													* getPackedHeight(runs[k], 5);
									}
									minWidth = Math.max(minWidth, Util
											.measureText(fontIndex, "You") << 2);
									continue;
								}
								// Other nodes need their own width and add width times height to
								// the area.
								minWidth = Math.max(minWidth, getPackedWidth(node, 5));
								area += getPackedWidth(node, 5) * nodeHeight;
							}
							// overflow is still 1 only for the first row, whose minimums replace
							// the collected widths; later rows can only raise them.
							if (overflow == 0)
								((int[]) columns.elementAt(column))[0] = Math
										.max(((int[]) columns.elementAt(column))[0],
												minWidth);
							else
								((int[]) columns.elementAt(column))[0] = minWidth;
							((int[]) columns.elementAt(column))[1] += area;
							column++;
						}
					// Clearing the flag here makes every following row merge with max instead of
					// replacing.
					overflow = 0;
				}
			}

			int columnWidthSum = 0;
			// The gaps between columns are taken off first: three columns with lineGap 2 lose 4.
			int usableWidth = getPackedWidth(attributes, 5)
					- page.lineGap * (columns.size() - 1);
			// If the minimum widths together exceed the box width, the method ends with no
			// changes.
			for (int i = 0; i < columns.size(); i++)
				columnWidthSum += ((int[]) columns.elementAt(i))[0];
			// give up if the minimum widths do not fit
			if (columnWidthSum > getPackedWidth(attributes, 5))
				return;

			// Each column gains free width in proportion to its area: 80 free and areas 300 and
			// 100 give +60 and +20.
			int areaSum = 0;
			for (int i = 0; i < columns.size(); i++)
				areaSum += ((int[]) columns.elementAt(i))[1];

			// share the free width in proportion to the content area
			for (int i = 0; i < columns.size(); i++)
				((int[]) columns.elementAt(i))[0] += ((int[]) columns.elementAt(i))[1]
						* (usableWidth - columnWidthSum) / areaSum;
		}

		// Final pass: each cell whose width differs from its column is laid out again at that
		// width with flags 1 and 2, the others are marked up to date; the row then gets one height
		// and top.
		for (int i = 0; i < childCount; i++) {
			int rowHeight = 0;
			int lineBase = Integer.MAX_VALUE;
			if (children[i] instanceof LayoutBox
					&& ((LayoutBox) children[i]).attributes[0] == 20) {
				rows[0] = (LayoutBox) children[i];
				int column = 0;
				int j;
				for (j = 0; j < rows[0].childCount; j++)
					if (rows[0].children[j] instanceof LayoutBox
							&& ((LayoutBox) rows[0].children[j]).attributes[0] == 21) {
						cells[0] = (LayoutBox) rows[0].children[j];
						// relayout cells whose width changed
						if (getPackedWidth(cells[0].attributes, 5) != ((int[]) columns
								.elementAt(column))[0]) {
							// Lowering the limit is needed because layout returns at once on an
							// up-to-date box.
							cells[0].limit = 0;
							cells[0].layout(((int[]) columns.elementAt(column))[0],
									3, page);
						} else
							cells[0].limit = Short.MAX_VALUE;
						column++;
						// The row is as tall as its tallest cell and starts at the topmost cell y.
						rowHeight = Math.max(rowHeight,
								getPackedHeight(cells[0].attributes, 5));
						lineBase = Math.min(lineBase,
								getPackedHeight(cells[0].attributes, 1));
					}

				// give all cells of the row the same y and height
				j--;
				// The loop left j at the child count, so the decrement makes this walk start at
				// the last child; only cells that differ are rewritten, keeping each x and width.
				for (; j >= 0; j--)
					if (rows[0].children[j] instanceof LayoutBox
							&& ((LayoutBox) rows[0].children[j]).attributes[0] == 21) {
						cells[0] = (LayoutBox) rows[0].children[j];
						if (rowHeight != getPackedHeight(cells[0].attributes, 5)
								|| lineBase != getPackedHeight(cells[0].attributes, 1))
							setBounds(
									cells[0].attributes,
									getPackedWidth(cells[0].attributes, 1),
									lineBase,
									getPackedWidth(cells[0].attributes, 5),
									rowHeight);
					}

				// The row is laid out again, and this box after the loop, so the new cell sizes
				// reach their sizes and positions.
				rows[0].layout(-1, 0, page);
			}
		}

		layout(-1, 0, page);
	}

	/**
	 * Places the items of the current line, from startIndex on, left to right starting at left,
	 * and removes them from the list. freeWidth is the width still free on the line. Returns
	 * the y of the next line.
	 */
	private int flushSegment(BrowserPage page, int currentY, int left,
			int width, int height, int freeWidth, int startIndex) {
		// Items from startIndex to size form the line; entries below belong to enclosing boxes.
		int size = page.layoutItems.size();
		// Attribute 8 selects horizontal placement and attribute 7 vertical placement within the
		// line.
		int textAlign = findAttributeValue(attributes, 8);
		int valign = findAttributeValue(attributes, 7);
		// horizontal alignment uses the free space left on the line
		if (freeWidth > 0 && freeWidth < width) {
			// Free width shifts the line only when it is partly used: value 1 moves it by all of
			// it, value 2 by half; 40 free with value 2 moves items 20 to the right. An empty or
			// overfull line is not shifted.
			if (textAlign == 1)
				left += freeWidth;
			else if (textAlign == 2)
				left += freeWidth >> 1;
		}
		// Items are laid left to right, each followed by lineGap unless its width is 0.
		for (int i2 = startIndex; i2 < size; i2++) {
			byte[] item = (byte[]) page.layoutItems.elementAt(i2);
			// set vertical alignment
			int itemY = currentY;
			if (valign == 3)
				itemY = currentY + (height - getPackedHeight(item, 5));
			else if (valign != 1)
				itemY = currentY
						+ (height - getPackedHeight(item, 5) + 1 >> 1);
			setPackedValue(item, 1, left, itemY);
			left += getPackedWidth(item, 5);
			if (getPackedWidth(item, 5) != 0)
				left += page.lineGap;
		}

		// Removing from the end keeps the remaining indices valid.
		for (int i2 = size - 1; i2 >= startIndex; i2--)
			page.layoutItems.removeElementAt(i2);
		// The box's height is set to the y of this line; layout replaces it with the final height
		// at the end.
		setPackedValue(attributes, 5, getPackedWidth(attributes, 5), currentY);
		// Next line's y; the paragraph gap is added only after a line with height.
		return currentY + height
				+ (height > 0 ? page.paragraphGap : 0);
	}

	/**
	 * Writes a node's position at offset 1 and size at offset 5 in the packed form.
	 */
	public static void setBounds(byte[] node, int x, int y, int width,
			int height) {
		setPackedValue(node, 1, x, y);
		setPackedValue(node, 5, width, height);
	}

	// packs 12 bits of x (or width) and 20 bits of y (or height) into one int
	public static void setPackedValue(byte[] item, int startIndex, int x,
			int y) {
		// x takes the top 12 bits and y the low 20: x 100 and y 300 give (100 << 20) | 300. y
		// above 1048575 is cut to its low 20 bits, and x above 4095 loses its high bits.
		BrowserPage.putInt(item, startIndex, x << 20 | y & 0xfffff);
	}

	public static int getPackedWidth(byte[] item, int startIndex) {
		// The arithmetic shift is masked to 12 bits, so the result is 0 to 4095 even when the top
		// bit is set.
		return BrowserPage.getInt(item, startIndex) >> 20 & 0xfff;
	}

	public static int getPackedHeight(byte[] item, int startIndex) {
		// Low 20 bits, 0 to 1048575.
		return BrowserPage.getInt(item, startIndex) & 0xfffff;
	}

	private static int getX(byte[] chunk) {
		// Packed position at offset 1, unscaled, as used by layout coordinates.
		return getPackedWidth(chunk, 1);
	}

	/**
	 * if page need to be scaled, scale x.
	 */
	private static int getScaledX(byte[] chunk, BrowserPage page) {
		// Layout coordinates are turned into screen coordinates only while the page is fixed or
		// zoomed.
		if (page.isFixedOrZoomed() == true)
			return page.scaleExtent(getPackedWidth(chunk, 1));
		return getPackedWidth(chunk, 1);
	}

	private static int getY(byte[] chunk) {
		return getPackedHeight(chunk, 1);
	}

	/**
	 * if page need to be scaled, scale y.
	 */
	private static int getScaledY(byte[] bArray, BrowserPage page) {
		if (page.isFixedOrZoomed() == true)
			return page.scaleExtent(getPackedHeight(bArray, 1));
		return getPackedHeight(bArray, 1);
	}

	public static int getWidth(byte[] bArray) {
		return getPackedWidth(bArray, 5);
	}

	/**
	 * if page need to be scaled, scale width value.
	 */
	static int getScaledWidth(byte[] bArray, BrowserPage page) {
		// A scaled width is at least 1 so that a tiny box stays visible.
		if (page.isFixedOrZoomed() == true)
			return Math.max(1,
					page.scaleExtent(getPackedWidth(bArray, 5)));
		return getPackedWidth(bArray, 5);
	}

	public static int getHeight(byte[] bArray) {
		return getPackedHeight(bArray, 5);
	}

	/**
	 * if page need to be scaled, scale height.
	 */
	static int getScaledHeight(byte[] bArray, BrowserPage page) {
		// A scaled height is at least 1, as for the width.
		if (page.isFixedOrZoomed() == true)
			return Math.max(1,
					page.scaleExtent(getPackedHeight(bArray, 5)));
		return getPackedHeight(bArray, 5);
	}

	/**
	 * lookup text content of a text node.
	 */
	private static char[] lookupText(byte dta[], BrowserPage page) {
		int index;
		// A node without a text reference has no characters and null is returned.
		if ((index = findAttribute(dta, BrowserPage.textRefTable, 0)) == -1)
			return null;
		return (char[]) page.textChunks.elementAt(index);
	}

	private static byte[] createTextElement(int endIndex, int width,
			int height) {
		// A run is 11 bytes: type byte 120, size at offset 5, and its end index in the text as a
		// short at offset 9; its position stays 0 until flushSegment sets it.
		byte result[] = new byte[11];

		result[0] = 120;
		BrowserPage.putShort(result, 9, (short) endIndex);
		setPackedValue(result, 5, width, height);
		return result;
	}

	/**
	 * read text content (label).
	 */
	public static final String readText(byte dta[], byte[] attributesRef, int attr) {
		// Builds a String from the attribute text appended by readTextInto.
		StringBuffer buffer = new StringBuffer();
		readTextInto(dta, attributesRef, attr, buffer);
		return buffer.toString();
	}

	public static final void readTextInto(byte[] dta, byte[] attributesRef, int attr, StringBuffer result) {
		// findAttribute returns the offset of the length of a string attribute; the characters
		// start two bytes after it.
		int at = LayoutBox.findAttribute(dta, attributesRef, attr);
		Util.appendString(dta, at + 2, Util.readLength(dta, at), result);
	}

	/**
	 * Stores the runs queued for one text node and reports whether there was more than one. With
	 * one run the node takes the run's position and size and its run slot is cleared, so
	 * paintLabel draws the node as a whole; with several runs they are stored in page.tagTable,
	 * where paintLabel and layoutTable read them.
	 */
	private static boolean commitRuns(BrowserPage page, byte[] chunk) {
		int tokensIdx = LayoutBox.findAttribute(chunk, BrowserPage.textRefTable, 1);
		int count;
		if ((count = page.pendingRuns.size()) == 1) {
			// a single run: the text node takes its position and size
			System.arraycopy((byte[]) page.pendingRuns.elementAt(0), 1, chunk, 1,
					8);
			// Clearing the slot drops runs kept from an earlier layout that split the node.
			if (tokensIdx != -1)
				page.tagTable.setElementAt(null, tokensIdx);
		} else {
			// several runs: store them in the tag table
			byte[][] arr = new byte[page.pendingRuns.size()][];
			for (int k = 0; k < count; k++)
				arr[k] = (byte[]) page.pendingRuns.elementAt(k);
			// The first split of a node appends a slot and writes its index into textRefTable
			// attribute 1; later splits reuse that slot.
			if (tokensIdx == -1) {
				LayoutBox.writeAttribute(chunk, BrowserPage.textRefTable, 1,
						page.tagTable.size());
				page.tagTable.addElement(arr);
			} else {
				page.tagTable.setElementAt(null, tokensIdx);
				page.tagTable.setElementAt(arr, tokensIdx);
			}
		}

		// The caller adds only the last run to the line when this is true, and the node itself
		// otherwise.
		return count > 1;
	}

	/**
	 * Find the node's attribute value by index. The attribute types are
	 * listed in the given table; values follow the header of the node.
	 */
	public static int findAttribute(byte[] source, byte[] attributes, int index) {
		// Table-driven values begin right after the typed attributes: offset 11 plus their length.
		int currentIndex = BrowserPage.getShort(source, 9) + 9 + 2;

		// Each table entry gives the encoding of one value in order: 1 is one byte, 2 a signed
		// short, 5 a length-prefixed string whose length offset is returned. Example: table {1, 2,
		// 5} and index 2 gives the base offset plus 3. Other entries take no bytes.
		for (int i = 0; i < attributes.length; i++)
			switch (attributes[i]) {
				case 1:
					if (i == index)
						return source[currentIndex];
					currentIndex++;
					break;

				case 2:
					if (i == index)
						return (short) BrowserPage.getShort(source, currentIndex);
					currentIndex += 2;
					break;

				case 5:
					if (i == index)
						return currentIndex;
					currentIndex += 2 + BrowserPage.getShort(source, currentIndex);
					break;

				default:
					break;
			}
		// -1 comes back when the index is past the table or its entry type is not one of these; a
		// stored value of -1 reads the same.
		return -1;
	}

	public static void writeAttribute(byte[] data, byte[] attributes, int number, int value) {
		// Walks the same layout as findAttribute and writes a byte or short in place; nothing is
		// written when the index names a string entry or is past the table.
		int currentIndex = BrowserPage.getShort(data, 9) + 9 + 2;
		for (int i = 0; i < attributes.length; i++)
			switch (attributes[i]) {
				case 1:
					if (i == number) {
						data[currentIndex] = (byte) value;
						return;
					}
					currentIndex++;
					break;

				case 2:
					if (i == number) {
						BrowserPage.putShort(data, currentIndex, (short) value);
						return;
					}
					currentIndex += 2;
					break;

				case 5:
					currentIndex += Util.readLength(data, currentIndex) + 2;
					break;

				default:
					break;
			}
	}

	public static int getAttribute(byte[] item, int index) {
		// Maps side codes onto the packed attribute that holds them: 101 to 104 read attribute 9,
		// 105 to 108 attribute 10, 109 to 112 attribute 11, each as one byte field; 113 to 116
		// read two-bit fields of attribute 13.
		int label = index;
		boolean shouldExtractField = false;
		boolean packedBits = false;
		// side values are packed into one attribute and have to be extracted
		switch (index) {
			case 101:
			case 102:
			case 103:
			case 104:
				label = 9;
				shouldExtractField = true;
				break;

			case 105:
			case 106:
			case 107:
			case 108:
				label = 10;
				shouldExtractField = true;
				break;

			case 109:
			case 110:
			case 111:
			case 112:
				label = 11;
				shouldExtractField = true;
				break;

			case 113:
			case 114:
			case 115:
			case 116:
				label = 13;
				packedBits = true;
				break;

			default:
				break;
		}
		int i;
		// Missing side values and attributes 9, 10, 11, 14 and 15 read as 0; any other missing
		// code reads as -1.
		if ((i = LayoutBox.findAttributeValue(item, label)) == -1
				&& (shouldExtractField || packedBits
						|| index == 11
						|| index == 10
						|| index == 9
						|| index == 14
						|| index == 15))
			i = 0;
		// A packed value of 0 skips extraction, so every field of it reads as 0.
		if (shouldExtractField && i != 0)
			i = extractField(i, index);
		if (packedBits && i != 0)
			i = extractBits(i, index);
		return i;
	}

	private static int getField(int packed, int code) {
		return extractField(packed, code);
	}

	/**
	 * Example: packed 0x01020304 gives 1 for the top codes, 2 for left, 4 for right and 3 for
	 * bottom. The top field uses a signed shift, so a top byte of 0x80 or more comes back
	 * negative.
	 */
	public static int extractField(int packed, int code) {
		int result = -1;
		switch (code) {
			case 101:
			case 105:
			case 109:
				result = packed >> 24; // top
				break;
			case 102:
			case 106:
			case 110:
				result = packed >> 16 & 0xff; // left
				break;
			case 103:
			case 107:
			case 111:
				result = packed & 0xff; // right
				break;
			case 104:
			case 108:
			case 112:
				result = packed >> 8 & 0xff; // bottom
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Example: 0xE4 gives 3 for 113, 2 for 114, 1 for 116 and 0 for 115.
	 */
	private static int extractBits(int packed, int code) {
		int result = -1;
		switch (code) {
			case 113:
				result = (packed & 0xc0) >> 6;
				break;
			case 114:
				result = (packed & 0x30) >> 4;
				break;
			case 115:
				result = packed & 3;
				break;
			case 116:
				result = (packed & 0xc) >> 2;
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * get the value of a typed attribute of the node, -1 if not present.
	 */
	public static int findAttributeValue(byte[] tokenChain, int code) {
		// Typed attributes occupy offsets 11 up to 11 plus the length stored at offset 9.
		int maxLength = BrowserPage.getShort(tokenChain, 9) + 11;
		int result = -1;
		// Each entry starts with its code byte; typeTable maps that code to the encoding that
		// decides how many bytes follow.
		int k = 11;

		while (k < maxLength) {
			byte type;
			// Encodings: 1 is one byte, 2 a short, 3 three unsigned bytes, 4 an int, 5 a
			// length-prefixed value whose offset is returned instead of its content.
			switch (BrowserPage.typeTable[type = tokenChain[k]]) {
				case 1:
					if (tokenChain[k] == code)
						result = tokenChain[k + 1];
					k += 2;
					break;

				case 2:
					if (tokenChain[k] == code)
						result = BrowserPage.getShort(tokenChain, k + 1);
					k += 3;
					break;

				case 3:
					if (tokenChain[k] == code)
						result = ((tokenChain[k + 1] & 0xff) << 16)
								+ ((tokenChain[k + 2] & 0xff) << 8)
								+ (tokenChain[k + 3] & 0xff);
					k += 4;
					break;

				case 4:
					if (tokenChain[k] == code)
						result = BrowserPage.getInt(tokenChain, k + 1);
					k += 5;
					break;

				case 5:
					if (tokenChain[k] == code)
						result = k + 1;
					k += BrowserPage.getShort(tokenChain, k + 1) + 3;
					break;

				default:
					break;
			}

			// The walk stops at the first entry with the code, so a later duplicate is never read.
			if (type == code)
				break;
		}
		return result;
	}

	/**
	 * Paints this box and, recursively, its children that meet the clip rectangle. Background and
	 * border are drawn in page coordinates, then the painter is translated to this box so children
	 * are drawn relative to it; the translation is undone before returning. Boxes with zero width
	 * or height paint nothing, children included.
	 */
	public final void paint(Painter painter, BrowserPage page,
			int clipX, int clipY, int clipWidth, int clipHeight,
			int flags) {
		int canvasX = getX(attributes);
		int canvasY = getY(attributes);
		int boxWidth = getWidth(attributes);
		int boxHeight = getHeight(attributes);
		int offsetX = canvasX;
		int offsetY = canvasY;
		if (boxWidth != 0 && boxHeight != 0) {
			// Type 25 boxes with bit 1 of spanTable attribute 1 set are not painted, matching the
			// nodes layout skips.
			if (attributes[0] == 25
					&& (findAttribute(attributes, BrowserPage.spanTable, 1) & 1) != 0)
				return;

			// Boxes outside the clip are skipped with all their children.
			if (Util.intersects(canvasX, canvasY, boxWidth, boxHeight, clipX,
					clipY, clipWidth, clipHeight)) {
				// Type 51 boxes are drawn by TabGroup; background and border are also left out in
				// fast mode.
				if (attributes[0] == 51)
					TabGroup.paintBox(painter, attributes);
				else if (!Settings.isFastMode()) {
					// background and border of the box
					boolean bubble = getAttribute(attributes, 26) == 1;
					// begin and end enclose the background and border drawing.
					painter.begin();
					int left = getX(attributes);
					int top = getY(attributes);
					int width = getWidth(attributes);
					int height = getHeight(attributes);
					// A box with attribute 26 equal to 1 is drawn 6 pixels lower and 8 shorter,
					// leaving room for the pointer drawn above it.
					if (bubble) {
						// leave room for the pointer above the box
						top += 6;
						left++;
						width -= 2;
						height -= 8;
					}
					int background;
					// Attribute 3 is the fill colour; -1 means no fill.
					if ((background = getAttribute(attributes, 3)) != -1) {
						painter.setColor(Settings.isFastMode() ? page.plainBackgroundColor() : background);
						painter.fillRect(left, top, width, height);
					}
					// A background image, if any, is drawn over the fill.
					paintTiled(painter, attributes, page, left, top, width, height, flags);
					// Attribute 13 is -1 when absent while attribute 11 reads 0, which is why the
					// two tests differ.
					int borderStyle = getAttribute(attributes, 13);
					int borderWidths = getAttribute(attributes, 11);
					// [0] = style, [1] = color, [2] = width; sides top, left, bottom, right
					int[][] border = new int[3][4];
					// Two-bit styles per side, ordered top, left, bottom, right to match the
					// drawing loop.
					if (borderStyle != -1) {
						border[0][0] = extractBits(borderStyle, 113);
						border[0][1] = extractBits(borderStyle, 114);
						border[0][2] = extractBits(borderStyle, 116);
						border[0][3] = extractBits(borderStyle, 115);
					}
					if (borderWidths != 0) {
						border[2][0] = getField(borderWidths, 109);
						border[2][1] = getField(borderWidths, 110);
						border[2][2] = getField(borderWidths, 112);
						border[2][3] = getField(borderWidths, 111);
					}
					// Colours come from attributes 16 to 19, one per side; a border is drawn only
					// when both styles and widths exist.
					if (borderStyle != -1 && borderWidths != 0) {
						border[1][0] = getAttribute(attributes, 16);
						border[1][1] = getAttribute(attributes, 17);
						border[1][2] = getAttribute(attributes, 18);
						border[1][3] = getAttribute(attributes, 19);
						int lineX = left;
						int lineY = top;
						if (!bubble) {
							for (int side = 0; side < 4; side++) {
								// A side is drawn only with a colour and a style above 0; the
								// painter gets the style minus 1.
								if (border[1][side] != -1 && border[0][side] > 0) {
									painter.setStyle(border[0][side] - 1);
									painter.setColor(border[1][side]);
									// One line per pixel of border width, each moved one pixel
									// inward: a top width of 2 draws at top and top plus 1.
									for (int k = 0; k < border[2][side]; k++) {
										switch (side) {
											case 0:
												painter.drawLine(lineX, lineY, lineX + width - 2, lineY);
												lineY++;
												break;
											case 1:
												painter.drawLine(lineX, lineY, lineX, lineY + height - 1);
												lineX++;
												break;
											case 2:
												painter.drawLine(lineX, lineY + height - 1, lineX + width - 2,
														lineY + height - 1);
												lineY--;
												break;
											case 3:
												painter.drawLine(lineX + width - 1, lineY, lineX + width - 1,
														lineY + height - 1);
												lineX--;
												break;
											default:
												break;
										}
									}
									// Each side starts again from the box corner.
									lineX = left;
									lineY = top;
								}
							}
						} else {
							// A bubble gets one rectangle one pixel outside the box, in the top
							// side's colour.
							painter.setColor(border[1][0]);
							painter.drawRect(left - 1, top - 1, width + 2, height + 2);
						}
					}
					// The pointer is filled with shrinking lines in the background colour, then
					// its two edges are drawn in the top border colour.
					if (bubble) {
						// pointer of the bubble
						int tipX = left + 23;
						int tipY = top - 1;
						painter.setColor(background);
						for (int k = 0; k < 6; k++)
							painter.drawLine(tipX + k, tipY - k, tipX + 10 - k, top - k);
						painter.setColor(border[1][0]);
						painter.drawLine(tipX, tipY, tipX + 5, tipY - 5);
						painter.drawLine(tipX + 10, tipY, tipX + 5, tipY - 5);
					}
					painter.end();
				}

				// When fixed or zoomed, the offset is scaled around the page origin: the root
				// starts at 0, other boxes at originX plus the scaled distance from originX, and
				// likewise for y.
				if (page.isFixedOrZoomed()) {
					int[] origin = new int[2];
					if (parent == null) {
						page.locateNode(this, attributes, origin);
						offsetX = 0;
						offsetY = 0;
					} else {
						BrowserPage.locateChildNode(parent.parent, parent, attributes, origin);
						offsetX = page.originX + page.scaleExtent(origin[0] - page.originX);
						offsetY = page.originY + page.scaleExtent(origin[1] - page.originY);
					}
				}
				// From here on children are drawn in this box's coordinates.
				painter.translate(offsetX, offsetY);

				// children are painted relative to this box
				int childClipX = clipX - canvasX;
				// The clip is moved by the unscaled position to match the children's layout
				// coordinates.
				int childClipY = clipY - canvasY;
				for (int ii = 0; ii < childCount; ii++) {
					if (children[ii] instanceof byte[]) {
						byte[] current = (byte[]) children[ii];
						// Type 14 can load a level from colorTable attribute 3, then shifts the
						// style flags left and sets flag 1; type 15 clears them. paintLabel reads
						// these flags for text colour, so they depend on the order children are
						// painted in.
						if (current[0] == 14) {
							byte styleValue;
							if ((styleValue = (byte) LayoutBox.findAttribute(current,
									BrowserPage.colorTable, 3)) != -1)
								page.styleFlags = styleValue;
							// push a nesting level and mark the style active
							page.styleFlags = (byte) (page.styleFlags << 1);
							page.styleFlags = (byte) Util.setFlag(page.styleFlags, 1);
						} else if (current[0] == 15) {
							page.styleFlags = 0;
						}

						if (BrowserPage.isInlineTag(current[0])) {
							int itemX = getX(current);
							int itemY = getY(current);
							int itemWidth = getWidth(current);
							int itemHeight = getHeight(current);
							// A node whose packed x and y both hold 4095 is not painted. Text
							// nodes skip the item test because paintLabel tests each run on its
							// own.
							if ((itemX != 4095 || itemY != 4095)
									&& (current[0] == 0 || Util.intersects(itemX, itemY,
											itemWidth, itemHeight, childClipX, childClipY,
											clipWidth, clipHeight)))
								switch (current[0]) {
									case 0:
										paintLabel(painter, current, page, childClipX, childClipY,
												clipWidth, clipHeight);
										break;
									case 3:
										paintImage(painter, current, page, flags);
										break;
									case 4:
										paintCheckbox(painter, current, page);
										break;
									case 5:
										paintRadio(painter, current, page);
										break;
									case 6:
										paintButton(painter, current, page);
										break;
									// Draws a text input: background, then the text clipped to the
									// box, then the border.
									case 7: {
										// text input field
										painter.begin();
										int x = getScaledX(current, page);
										int y = getScaledY(current, page);
										int w = getScaledWidth(current, page);
										int h = getScaledHeight(current, page);
										painter.pushClip();
										painter.clipRect(x, y, w, h);
										boolean scaled = page.isFixedOrZoomed();
										int fontValue;
										int font = (fontValue = findAttributeValue(current, 1)) == -1
												? page.defaultFont
												: fontValue;
										// textInputTable attribute 1 selects one line or wrapped
										// lines; attribute 2 value 3 replaces the text with a
										// fixed row of asterisks.
										int lineMode = findAttribute(current, BrowserPage.textInputTable, 1);
										int inputMode = findAttribute(current, BrowserPage.textInputTable, 2);
										String text = page.navigator.readInputText(page.stringTable, current);
										painter.setColor(Settings.palette[147]);
										painter.fillRect(x + 1, y + 1, w - 2, h - 2);
										// Scaled pages show the field without its text.
										if (!scaled && text != null && text.length() > 0) {
											painter.setColor(Settings.palette[146]);
											painter.setFont(font);
											if (inputMode == 3) {
												painter.drawString("*********", x + 5, y, w - 10, h, 1, 2);
											} else {
												int fit = Util.fitText(text, w - 10, font);
												// One line is cut where it stops fitting and ends
												// with "..".
												if (lineMode == 1) {
													String line;
													if (fit != text.length())
														line = Util.concat(text.substring(0, fit), "..");
													else
														line = text;
													painter.drawString(line, x + 5, y, w - 10, h, 1, 2);
												} else if (lineMode == 2) {
													// Wrapped lines are drawn one font height apart
													// until the next line would start at or below the
													// bottom edge or the rest of the text fits.
													int lineY = y + 2;
													int lineHeight = Util.fontHeight(font);
													while (true) {
														String line;
														if (fit != text.length()) {
															line = text.substring(0, fit);
															text = text.substring(fit, text.length());
														} else {
															line = text;
														}
														painter.drawString(line, x + 5, lineY, w - 10, h, 1, 1);
														// text already holds only the rest of the text, so a
														// fit equal to its length means this was the last
														// line.
														if ((lineY += lineHeight) >= y + h || fit == text.length())
															break;
														fit = Util.fitTextWrapped(text, w - 10, null, font, true);
													}
												}
											}
										}
										// The border is drawn after the clip is removed because
										// its right and bottom edges lie at x plus w and y plus h,
										// outside the clip.
										painter.popClip();
										painter.setColor(Settings.palette[148]);
										painter.drawRect(x, y, w, h);
										painter.end();
										break;
									}
									case 9:
										paintFrame(painter, current, page);
										break;
									case 12:
										paintHLine(painter, current);
										break;
									case 13:
										paintInput(painter, current, page, flags);
										break;
									case 17:
										paintImage(painter, current, page, flags);
										break;
									case 22:
										paintSeparator(painter, current, page);
										break;
									case 28:
										paintDivider(painter, current);
										break;
									// Any other inline type is left to TabGroup.
									default:
										TabGroup.paintNode(painter, current, page);
										break;
								}
						}
					} else
						((LayoutBox) children[ii]).paint(painter, page, childClipX,
								childClipY, clipWidth, clipHeight, flags);
				}
				painter.translate(-offsetX, -offsetY);
			}
			return;
		}
	}

	/**
	 * Paints a drop-down box: the selected values with a button on the right.
	 */
	private static void paintFrame(Painter g, byte[] currentText,
			BrowserPage page) {
		// Draws a drop-down box: a field, a button part 20 pixels wide at the right with an arrow,
		// and the values joined by semicolons. x_pos and ox are the box's x and y.
		g.begin();
		g.setColor(0);

		boolean scaled = page.isFixedOrZoomed();
		int x_pos = getPackedWidth(currentText, 1);
		int ox = getPackedHeight(currentText, 1);
		int boxWidth = getPackedWidth(currentText, 5);
		int boxHeight = getPackedHeight(currentText, 5);
		int[] palette = Settings.palette;

		int padding = 5;
		int right = x_pos + boxWidth;
		int bottom = ox + boxHeight;
		// The separator sits 20 pixels from the right edge; the button fills the space after it,
		// inset by one pixel.
		int separatorX = right - 20;
		int buttonX = separatorX + 1;
		int buttonY = ox + 1;
		int buttonWidth = 18;
		int buttonHeight = boxHeight - 2;
		int innerWidth = 17;
		int innerHeight = boxHeight - 3;
		// The arrow is centred in the button part, then moved one pixel left and three down.
		int arrowX = separatorX + (right - separatorX >> 1);
		int arrowY = ox + (bottom - ox >> 1);
		arrowX--;
		arrowY += 3;

		// Every measure is scaled when the page is fixed or zoomed; arrow and text are then left
		// out.
		if (scaled) {
			x_pos = page.scaleExtent(x_pos);
			ox = page.scaleExtent(ox);
			boxWidth = page.scaleExtent(boxWidth);
			boxHeight = page.scaleExtent(boxHeight);
			separatorX = page.scaleExtent(separatorX);
			padding = page.scaleExtent(5);
			buttonX = page.scaleExtent(buttonX);
			buttonY = page.scaleExtent(buttonY);
			buttonWidth = page.scaleExtent(18);
			buttonHeight = page.scaleExtent(buttonHeight);
			innerWidth = page.scaleExtent(17);
			innerHeight = page.scaleExtent(innerHeight);
			arrowX = page.scaleExtent(arrowX);
			arrowY = page.scaleExtent(arrowY);
		}

		g.setColor(palette[226]);
		g.fillRect(x_pos + 1, ox + 1, boxWidth - 2, boxHeight - 2);
		g.setColor(palette[227]);
		g.drawRect(x_pos, ox, boxWidth, boxHeight);
		// separator between the values and the button
		g.drawLine(separatorX, ox, separatorX, ox + boxHeight - 1);

		// The button gets a vertical gradient from four palette colours starting at 228.
		g.drawGradient(palette, buttonX, buttonY, buttonWidth, buttonHeight, true,
				228, 4);
		g.setColor(palette[232]);
		g.drawRect(buttonX, buttonY, innerWidth + 1, innerHeight + 1);
		if (!scaled) {
			// arrow
			g.setColor(palette[235]);
			g.drawLine(arrowX - 4, arrowY - 4, arrowX, arrowY);
			g.drawLine(arrowX + 1 + 4, arrowY - 4, arrowX + 1, arrowY);
			g.setColor(palette[233]);
			g.drawLine(arrowX - 4, arrowY - 5, arrowX, arrowY - 1);
			g.drawLine(arrowX + 1 + 4, arrowY - 5, arrowX + 1, arrowY - 1);
			g.drawLine(arrowX - 3, arrowY - 5, arrowX, arrowY - 2);
			g.drawLine(arrowX + 1 + 3, arrowY - 5, arrowX + 1, arrowY - 2);
			g.drawLine(arrowX - 3, arrowY - 6, arrowX, arrowY - 3);
			g.drawLine(arrowX + 1 + 3, arrowY - 6, arrowX + 1, arrowY - 3);
		}

		// The values are resolved to strings and joined: "a" and "b" become "a;b".
		Vector values = page.navigator.listValues(currentText);
		Vector actions = page.navigator.resolveValues(page.stringTable,
				values, currentText, 0, 2);
		int actionCount;
		String messageL;
		if ((actionCount = actions.size()) > 0) {
			StringBuffer link = new StringBuffer();
			for (int k = 0; k < actionCount; k++) {
				link.append(actions.elementAt(k));
				if (actionCount > 1 && k < actionCount - 1)
					link.append(";");
			}
			messageL = link.toString();
		} else
			messageL = null;

		if (!scaled && messageL != null && messageL.length() > 0) {
			int fontSize = findAttributeValue(currentText, 1);
			if (fontSize == -1)
				fontSize = page.defaultFont;

			// The text must fit between the left edge and the separator with padding on both
			// sides; what does not fit is cut and ends with "..".
			int l = Util.fitText(messageL, separatorX - x_pos - (padding << 1), fontSize);
			String shown;
			if (l != messageL.length())
				shown = Util.concat(messageL.substring(0, l), "..");
			else
				shown = messageL;

			g.setColor(palette[234]);
			g.setFont(fontSize);
			g.drawString(shown, x_pos + padding, ox,
					separatorX - x_pos - (padding << 1), boxHeight, 1, 2);
		}
		g.end();
	}

	/**
	 * Draws a button: a field with a label on the left and a button part on the right whose width
	 * is the title's width plus 4.
	 */
	private static void paintButton(Painter g, byte[] currentText,
			BrowserPage page) {
		int x = getScaledX(currentText, page);
		int y = getScaledY(currentText, page);
		int boxWidth = getScaledWidth(currentText, page);
		int boxHeight = getScaledHeight(currentText, page);
		byte font = page.defaultFont;
		// The label is the node's attribute 1 read from the page string table.
		String label = new String(Navigator.readAttributeBytes(page.stringTable, currentText, 1));
		boolean scaled = page.isFixedOrZoomed();
		g.begin();

		// Any exception, such as a label that cannot be parsed, stops drawing; finally still calls
		// end, so begin and end stay paired.
		try {
			String buttonTitle = WebClient.labels[51];
			// width of the button part on the right
			int buttonWidth = Util.measureText(font, buttonTitle) + 4;
			if (scaled)
				buttonWidth = page.scaleExtent(buttonWidth);

			int[] palette = Settings.palette;
			int buttonX = x + boxWidth - buttonWidth;
			int labelRight = buttonX - 1;
			g.setColor(palette[133]);
			g.fillRect(x + 1, y + 1, boxWidth - 2, boxHeight - 2);
			g.setColor(palette[134]);
			g.drawRect(x, y, boxWidth, boxHeight);
			g.drawLine(buttonX - 1, y, buttonX - 1, y + boxHeight - 1);

			if (!scaled) {
				g.setColor(palette[140]);
				// Labels with this prefix hold a number between the prefix and ".png". If the page
				// has a pending entry at that index the first 8 characters are dropped and the
				// rest is drawn; otherwise clearMissingPhotos is called with attribute 24 and no
				// label is drawn.
				if (label.startsWith("photo://UC_Photo_")) {
					int index = Integer.parseInt(label.substring(
							"photo://UC_Photo_".length(),
							label.indexOf(".png")));
					if (page.pendingNodes != null
							&& page.pendingNodes.elementAt(index) != null)
						label = label.substring(8);
					else {
						// not loaded yet: request it
						short id = (short) getAttribute(currentText, 24);
						page.navigator.clearMissingPhotos(id, null, 1);
						label = null;
					}
				} else if (label.startsWith(Config.GOT_ICON))
					label = readText(currentText, BrowserPage.urlTable, 2);

				if (label != null)
					g.drawString(label, x + 1, y,
							labelRight - x - 1, boxHeight, 1, 2);
			}

			// urlTable attribute 1 equal to 1 shows icon 19 centred on the button; any other value
			// shows the button title.
			int captureMode = findAttribute(currentText, BrowserPage.urlTable, 1);
			g.drawGradient(palette, buttonX, y + 1,
					buttonWidth - 2, boxHeight - 2,
					true, 135, 4);
			g.setColor(palette[139]);
			g.drawRect(buttonX, y + 1, buttonWidth - 1, boxHeight - 2);
			// an icon in the center, otherwise the button title
			if (captureMode == 1) {
				Image icon = Settings.getIcon(19);
				if (icon != null)
					g.drawImage(icon, buttonX + (buttonWidth >> 1), y + (boxHeight >> 1),
							Graphics.VCENTER | Graphics.HCENTER);
			} else {
				g.setColor(palette[140]);
				g.drawString(buttonTitle, buttonX, y, buttonWidth, boxHeight, 2, 2);
			}
		} catch (Exception e) {
			return;
		} finally {
			g.end();
		}
	}

	/**
	 * Draws an image or object node. On pages of type 1 the image is tiled over the box; on others
	 * it is drawn only when its size matches the box. Without a usable image, an outline with an
	 * icon and the alternative text is drawn, or a filled box.
	 */
	private void paintImage(Painter g, byte[] currentText,
			BrowserPage page, int flags) {
		g.begin();
		int canvasX = getScaledX(currentText, page);
		int canvasY = getScaledY(currentText, page);
		int boxWidth = getScaledWidth(currentText, page);
		int boxHeight = getScaledHeight(currentText, page);
		boolean scaled = page.isFixedOrZoomed();
		Image slotsize = null;
		boolean[] unavailable = new boolean[1];
		boolean ok = false;

		int imageRef = 0;
		if (currentText[0] == 3)
			imageRef = LayoutBox.findAttribute(currentText,
					BrowserPage.imageTable, 0);
		else if (currentText[0] == 17)
			imageRef = LayoutBox.findAttribute(currentText,
					BrowserPage.objectTable, 0);
		boolean allowDynamicBoxWidth = false;
		int wExp = 0, hExp = 0;

		// On type 1 pages positive attributes 14 and 15 are requested as the image size instead of
		// the box size, scaled when needed.
		if (page.pageType == 1) {
			wExp = LayoutBox.findAttributeValue(currentText, 14);
			hExp = LayoutBox.findAttributeValue(currentText, 15);
			if (wExp > 0 && hExp > 0) {
				allowDynamicBoxWidth = true;
				if (page.isFixedOrZoomed() == true) {
					wExp = Math.max(page.scaleExtent(wExp), 1);
					hExp = Math.max(page.scaleExtent(hExp), 1);
				}
			}
		}

		// Loading is tried only with a valid resource index and while page.scrollDirection is 0;
		// exceptions leave no image.
		if (imageRef >= 0 && page.resources != null
				&& imageRef < page.resources.size() && page.scrollDirection == 0) {
			try {
				// Without flag 2 the load mode is 2; with it, 0 when the page is not zoomable and
				// either Browser.isOnline() is true or Util.networkType is -1, else 1.
				int loadMode = Util.hasFlag(flags, 2)
						? (!page.isZoomable() && (Browser.isOnline() || Util.networkType == -1) ? 0 : 1)
						: 2;
				int newBoxBounds[] = new int[] { allowDynamicBoxWidth ? wExp : boxWidth,
						allowDynamicBoxWidth ? hExp : boxHeight };
				// The cache key includes the requested size, so one resource can be cached at
				// several sizes.
				Long cacheKey = page.resources.elementAt(imageRef) != null ? Util.cacheKey(
						(byte[]) page.resources.elementAt(imageRef), imageRef,
						newBoxBounds[0], newBoxBounds[1])
						: null;
				// ok holds only when the loaded image has exactly the box's size.
				if ((slotsize = Browser.imageLoader().loadImage(page, this, indexOfChild(currentText),
						imageRef, !allowDynamicBoxWidth && !scaled ? null : newBoxBounds,
						cacheKey, loadMode, unavailable)) != null
						&& slotsize.getHeight() == boxHeight && slotsize.getWidth() == boxWidth)
					ok = true;
			} catch (Exception e) {
			}
		}

		// The placeholder image counts as no image.
		if (slotsize != null && boxWidth > 0 && boxHeight > 0 && slotsize != Util.placeholderImage
				&& page.pageType == 1) {
			// tile the image over the box
			Image buffer = slotsize;
			int bufferHeight = boxHeight;
			int bufferWidth = boxWidth;
			int oy = canvasY;
			int ix = canvasX;
			// The clip keeps tiles inside the box.
			g.pushClip();
			g.clipRect(ix, oy, bufferWidth, bufferHeight);
			int iWidth = buffer.getWidth();
			int iHeight = buffer.getHeight();

			int clipX = g.clipX();
			int clipY = g.clipY();
			int clipW = g.clipWidth();
			int clipH = g.clipHeight();
			// small images are expanded first to reduce the number of draws
			if (clipW * clipH / (iWidth * iHeight) > 500 && iWidth * iHeight < 625) {
				// A small image that would be drawn many times is first copied four times along
				// the direction that needs more repeats. Example: 10 by 10 in a 240 by 300 clip
				// gives 720 repeats per area, and 30 rows against 24 columns makes it 10 by 40. If
				// building it fails, the original image is used.
				int newWidth = iWidth, newHeight = iHeight;
				if (clipW / iWidth > clipH / iHeight)
					newWidth = iWidth << 2;
				else
					newHeight = iHeight << 2;

				try {
					Image buffer2 = Image.createImage(newWidth, newHeight);
					Graphics grc = buffer2.getGraphics();
					for (int ii = 0; ii < newWidth; ii += iWidth) {
						for (int k = 0; k < newHeight; k += iHeight)
							grc.drawImage(buffer, ii, k, Graphics.LEFT
									| Graphics.TOP);
					}
					buffer = buffer2;
					iWidth = newWidth;
					iHeight = newHeight;
				} catch (Throwable e) {
				}
			}
			// One draw suffices when the image covers the whole box.
			if (iWidth >= bufferWidth && iHeight >= bufferHeight)
				g.drawImage(buffer, ix, oy,
						Graphics.LEFT | Graphics.TOP);
			else {
				// Only tiles that meet the clip are drawn.
				for (int y33 = oy; y33 < oy + bufferHeight; y33 += iHeight)
					for (int x33 = ix; x33 < ix + bufferWidth; x33 += iWidth)
						if (Util.intersects(clipX, clipY, clipW, clipH,
								x33, y33, iWidth, iHeight))
							g.drawImage(buffer, x33, y33, Graphics.LEFT | Graphics.TOP);
			}
			g.popClip();
		} else if (slotsize != null && boxWidth > 0 && boxHeight > 0
				&& slotsize != Util.placeholderImage && ok) {
			g.drawImage(slotsize, canvasX, canvasY,
					Graphics.LEFT | Graphics.TOP);
		} else if (boxWidth > 0 && boxHeight > 0) {
			// Fallback when no image can be drawn.
			int C_TOP = Settings.palette[299];
			int C_TEXT = Settings.palette[300];

			// The outline, icon and alternative text need an unscaled page, an image not reported
			// unavailable and a page.images entry; otherwise a box filled with palette colour 301
			// is drawn.
			if (!scaled && !unavailable[0]) {
				if (page.images.elementAt(imageRef) != null) {
					// placeholder icon with the alternative text
					Image icon = Settings.getIcon(!Util.hasFlag(page.layoutFlags, 32)
							&& Settings.mode != 0 ? 21 : 20);
					// Clipping one pixel inside the outline keeps the icon and text within it.
					g.setColor(C_TOP);
					g.drawRect(canvasX, canvasY, boxWidth, boxHeight);
					g.pushClip();
					g.clipRect(canvasX + 1, canvasY + 1,
							boxWidth - 1, boxHeight - 1);
					g.drawImage(icon, canvasX + 1,
							canvasY + 1, Graphics.TOP
									| Graphics.LEFT);

					String altText = null;
					try {
						if (currentText[0] == 3)
							altText = Util.readString(currentText,
									findAttribute(currentText, BrowserPage.imageTable, 1));
						else if (currentText[0] == 17)
							altText = Util.readString(currentText,
									findAttribute(currentText, BrowserPage.objectTable, 1));
					} catch (Exception e) {
					}

					// The text starts right of the icon and is clipped to the box.
					if (Util.isNotEmpty(altText)) {
						g.setColor(C_TEXT);
						g.setFont(0);
						g.drawString(altText, canvasX + 2 + icon.getWidth(), canvasY
								+ 1, boxWidth - 3, boxHeight - 2, 1, 1);
					}

					g.popClip();
				}
			} else {
				g.setColor(Settings.palette[301]);
				g.fillRect(canvasX, canvasY, boxWidth, boxHeight);
			}
		}

		g.end();
	}

	/**
	 * this painting routine is for text only paragraphs
	 */
	private static void paintLabel(Painter g, byte[] currentText, BrowserPage page, int dx, int dy, int dwidth, int dheight) {
		// Draws a text node, either whole or run by run from the runs commitRuns stored; on scaled
		// pages each part becomes a bar in the text colour.
		g.begin();
		char[] chars = lookupText(currentText, page);
		int runsIndex = findAttribute(currentText, BrowserPage.textRefTable, 1);
		int fontColor = getAttribute(currentText, 2);
		int boxColor = getAttribute(currentText, 3);
		// With style flag 1 set, the level above it picks a fixed colour for levels 1 and 2;
		// otherwise, and without flag 1, a missing colour or fast mode uses a palette colour.
		if (Util.hasFlag(page.styleFlags, 1)) {
			byte styleLevel;
			if ((styleLevel = (byte) (page.styleFlags >> 1)) == 1)
				fontColor = 0xd02090;
			else if (styleLevel == 2)
				fontColor = 0x00b602;
			else if (fontColor == -1 || Settings.isFastMode())
				fontColor = Settings.palette[142];
		} else if (fontColor == -1 || Settings.isFastMode())
			fontColor = Settings.palette[141];

		int fontSize;
		if ((fontSize = getAttribute(currentText, 1)) == -1)
			fontSize = page.defaultFont;
		g.setFont(fontSize);

		// Attribute 0 equal to 3 adds a line through the middle of each drawn part.
		int decoration = getAttribute(currentText, 0);
		// A run slot cleared by commitRuns yields null, and the node is drawn as one piece.
		byte[][] runs = runsIndex == -1 ? null
				: (byte[][]) page.tagTable.elementAt(runsIndex);

		boolean scaled = page.isFixedOrZoomed();
		if (runs == null) {
			int x_pos = getPackedWidth(currentText, 1);
			int oy = getPackedHeight(currentText, 1);
			int boxWidth = getPackedWidth(currentText, 5);
			int boxHeight = getPackedHeight(currentText, 5);
			if (Util.intersects(x_pos, oy, boxWidth, boxHeight, dx, dy, dwidth, dheight)) {
				// A scaled piece is drawn as a bar, not as characters.
				if (scaled) {
					paintRect(g, page.scaleExtent(x_pos),
							page.scaleExtent(oy),
							page.scaleExtent(boxWidth),
							page.scaleExtent(boxHeight),
							fontColor);
				} else {
					// Attribute 3, when present, fills the piece before the text.
					if (boxColor != -1) {
						g.setColor(boxColor);
						g.fillRect(x_pos, oy, boxWidth, boxHeight);
					}
					g.setColor(fontColor);
					g.drawChars(chars, 0, chars.length, x_pos, oy);

					// strike-through
					if (decoration == 3) {
						g.drawLine(x_pos, oy
								+ (boxHeight >> 1), x_pos
								+ boxWidth - 1, oy
								+ (boxHeight >> 1));
					}
				}
			}
		} else {
			// runStart is where the current run starts in the text; each run ends at its stored
			// position. Runs ending at 5 and 12 draw characters 0..4 and then 5..11.
			int runStart = 0;
			// Each run draws the characters from the previous run's end to its own.
			for (int k = 0; k < runs.length; k++) {
				// end of the run in the text
				int runEnd = BrowserPage.getShort(runs[k], 9);
				int x_pos = getScaledX(runs[k], page);
				int oy = getScaledY(runs[k], page);
				int boxWidth = getScaledWidth(runs[k], page);
				int boxHeight = getScaledHeight(runs[k], page);
				// Runs outside the clip are skipped, but runStart still advances.
				if (Util.intersects(x_pos, oy, boxWidth,
						boxHeight, dx, dy, dwidth, dheight)) {
					if (scaled) {
						paintRect(g, x_pos, oy,
								boxWidth, boxHeight,
								fontColor);
					} else {
						if (boxColor != -1) {
							g.setColor(boxColor);
							g.fillRect(x_pos, oy,
									boxWidth, boxHeight);
						}
						g.setColor(fontColor);
						g.drawChars(chars, runStart, runEnd
								- runStart, x_pos, oy);
						if (decoration == 3) {
							g.drawLine(x_pos, oy
									+ (boxHeight >> 1),
									x_pos + boxWidth - 1, oy
											+ (boxHeight >> 1));
						}
					}
				}
				runStart = runEnd;
			}
		}

		g.end();
	}

	/**
	 * Fills a bar of the given colour inside the rectangle; the clip keeps fillBar within it.
	 */
	private static void paintRect(Painter g, int canvasX, int canvasY,
			int boxWidth, int boxHeight, int mask) {
		g.pushClip();
		g.clipRect(canvasX, canvasY, boxWidth, boxHeight);
		g.fillBar(canvasX, canvasY, boxWidth, mask);
		g.popClip();
	}

	/**
	 * Paints the background image of a box; returns false if there is none.
	 */
	private boolean paintTiled(Painter g, byte[] currentText,
			BrowserPage page, int canvasX, int canvasY,
			int boxWidth, int boxHeight, int flags) {
		// Attribute 4 is the resource index of the background image; -1 means none.
		int imageRef = getAttribute(currentText, 4);
		try {
			if (imageRef != -1) {
				// Same load modes as paintImage, but mode 0 also needs a scale factor of at most
				// 256.
				int loadMode = Util.hasFlag(flags, 2)
						? (!page.isZoomable() && page.scaleFactor <= 256
								&& (Browser.isOnline() || Util.networkType == -1) ? 0 : 1)
						: 2;
				int requestSize[] = Util.decodeIntArray((byte[]) page.resources.elementAt(imageRef));
				// The scale factor counts in 256ths: 384 turns 40 by 20 into 60 by 30.
				if (page.scaleFactor > 256) {
					requestSize[0] = requestSize[0] * page.scaleFactor >> 8;
					requestSize[1] = requestSize[1] * page.scaleFactor >> 8;
				}
				Long cacheKey = null;
				if (page.resources.elementAt(imageRef) != null)
					cacheKey = Util.cacheKey((byte[]) page.resources.elementAt(imageRef),
							imageRef, requestSize[0],
							requestSize[1]);
				Image buffer;
				// The load is reported against this box's slot in its parent; the placeholder
				// image counts as none.
				if ((buffer = Browser.imageLoader().loadImage(page, parent, parent.indexOfChild(this), imageRef,
						page.scaleFactor > 256 ? requestSize : null,
						cacheKey, loadMode, new boolean[1])) == Util.placeholderImage)
					buffer = null;

				// Attribute 5: 3 draws once, 1 one horizontal row, 2 one vertical column, anything
				// else tiles both ways.
				int repeat = getAttribute(currentText, 5);
				if (buffer != null) {
					g.pushClip();
					g.clipRect(canvasX, canvasY, boxWidth, boxHeight);
					int iWidth = buffer.getWidth();
					int iHeight = buffer.getHeight();
					int startX = canvasX;
					int startY = canvasY;
					// small repeated images are expanded first to reduce the number of draws
					if (repeat != 3 && iWidth * iHeight < 625
							&& boxWidth * boxHeight / (iWidth * iHeight) >= 200) {
						// Small repeated images are first enlarged eight times along their row or
						// column, or four times along the direction needing more repeats, to cut
						// the number of draws; if that fails the original is used.
						int newWidth = iWidth, newHeight = iHeight;
						if (repeat == 1)
							newWidth = iWidth << 3;
						else if (repeat == 2)
							newHeight = iHeight << 3;
						else if (boxWidth / iWidth > boxHeight / iHeight)
							newWidth = iWidth << 2;
						else
							newHeight = iHeight << 2;

						try {
							Image buffer2 = Image.createImage(newWidth, newHeight);
							Graphics grc = buffer2.getGraphics();
							for (int ii = 0; ii < newWidth; ii += iWidth) {
								for (int k = 0; k < newHeight; k += iHeight)
									grc.drawImage(buffer, ii, k,
											Graphics.LEFT | Graphics.TOP);
							}
							buffer = buffer2;
							iWidth = newWidth;
							iHeight = newHeight;
						} catch (Throwable e) {
						}
					}
					// Attributes 6 and 27 place the first tile: -1 and -9 keep the box edge, -10
					// centres, -11 aligns to the far edge, other values are offsets. Example: box
					// 100, image 30 and -10 start 35 in.
					int positionX = getAttribute(currentText, 6);
					int positionY = getAttribute(currentText, 27);
					if (positionX != -1 && positionX != -9) {
						if (positionX == -10) // center
							startX = canvasX + (boxWidth - iWidth >> 1);
						else if (positionX == -11) // right
							startX = canvasX + (boxWidth - iWidth);
						else
							startX = canvasX + positionX;
					}
					if (positionY != -1 && positionY != -9) {
						if (positionY == -10) // center
							startY = canvasY + (boxHeight - iHeight >> 1);
						else if (positionY == -11) // bottom
							startY = canvasY + (boxHeight - iHeight);
						else
							startY = canvasY + positionY;
					}
					// tiles to the right and below the start position
					drawForward: for (int x3 = startX; x3 < canvasX + boxWidth; x3 += iWidth) {
						// Tiles go right and down from the start until they pass the box edge.
						for (int y3 = startY; y3 < canvasY + boxHeight; y3 += iHeight) {
							g.drawImage(buffer, x3, y3,
									Graphics.LEFT | Graphics.TOP);
							if (repeat == 3)
								break drawForward;
							if (repeat == 1)
								break;
						}
						if (repeat == 2)
							break;
					}
					// tiles to the left and above the start position
					if (repeat != 3) {
						// Tiles then go left and up from the start until they pass one tile beyond
						// the box edge; a row or column stays on its start line.
						for (int x4 = repeat == 2 ? startX : startX - iWidth; x4 >= canvasX - iWidth; x4 -= iWidth) {
							for (int y4 = repeat == 1 ? startY : startY - iHeight; y4 >= canvasY - iHeight; y4 -= iHeight) {
								g.drawImage(buffer, x4, y4,
										Graphics.LEFT | Graphics.TOP);
								if (repeat == 1)
									break;
							}
							if (repeat == 2)
								break;
						}
					}
					g.popClip();
					return true;
				}
			}
			// No image drawn, or an exception, returns false so callers can paint their own
			// background.
			return false;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Draws an input button: background image or gradient with a double outline, then the label
	 * centred in the box.
	 */
	private void paintInput(Painter g, byte currentText[],
			BrowserPage page, int flags) {
		g.begin();
		int canvasX = getScaledX(currentText, page);
		int canvasY = getScaledY(currentText, page);
		int boxWidth = getScaledWidth(currentText, page);
		int boxHeight = getScaledHeight(currentText, page);
		boolean scaled = page.isFixedOrZoomed();
		int[] palette = Settings.palette;
		String label = page.navigator.readAttribute(page.stringTable, currentText, 2);
		// valueTable attribute 0 equal to 3 hides the label on frame pages.
		int inputType = LayoutBox.findAttribute(currentText, BrowserPage.valueTable, 0);
		boolean fastMode = Settings.isFastMode();
		// The text colour is attribute 2 unless absent or in fast mode.
		int color = palette[242];
		int fontColor;
		if (!fastMode && (fontColor = findAttributeValue(currentText, 2)) != -1)
			color = fontColor;

		// A background colour in attribute 3 gives a one-colour gradient with white and grey
		// outlines; without it the palette gradient and colours are used.
		if (!paintTiled(g, currentText, page, canvasX, canvasY, boxWidth, boxHeight,
				flags)) {
			int bgValue = findAttributeValue(currentText, 3);
			if (!fastMode && bgValue != -1)
				g.drawGradient(new int[] { bgValue }, canvasX + 1, canvasY + 1,
						boxWidth - 3, boxHeight - 2, true, 0, 1);
			else
				g.drawGradient(palette, canvasX + 1, canvasY + 1,
						boxWidth - 3, boxHeight - 2, true, 236, 4);
			g.setColor(fastMode ? palette[240] : bgValue == -1 ? palette[240] : 0xffffff);
			g.drawRect(canvasX + 1, canvasY + 1, boxWidth - 2, boxHeight - 2);
			g.setColor(fastMode ? palette[241] : bgValue == -1 ? palette[241] : 0xadadad);
			if (!fastMode && bgValue != -1)
				g.drawRect(canvasX, canvasY, boxWidth, boxHeight);
			else
				g.drawRect(canvasX, canvasY, boxWidth, boxHeight);
		}
		if (label != null && (!page.isFrame() || inputType != 3)) {
			// A scaled label becomes a bar: a box 80 by 20 gets a 20 by 10 bar starting 30 right
			// and 5 down.
			if (scaled) {
				// a bar stands in for the text when scaled
				paintRect(g, canvasX + (boxWidth >> 3) * 3, canvasY + (boxHeight >> 2),
						boxWidth >> 2, boxHeight >> 1, color);
			} else {
				int fontIndex = findAttributeValue(currentText, 1);
				g.setFont(fontIndex == -1 ? page.defaultFont : fontIndex);
				g.setColor(color);
				g.drawString(new String(label), canvasX, canvasY, boxWidth,
						boxHeight, 2, 2);
			}
		}
		g.end();
	}

	private static void paintCheckbox(Painter g, byte currentText[], BrowserPage page) {
		// Attribute 1 starting with the character '1' picks icon 18, otherwise 17; nothing is
		// drawn on scaled pages.
		Image slotsize = Settings.getIcon(Navigator.readAttributeBytes(page.stringTable, currentText, 1)[0] == '1'
				? 18
				: 17);
		int canvasX = getScaledX(currentText, page);
		int canvasY = getScaledY(currentText, page);
		if (!page.isFixedOrZoomed()) {
			g.drawImage(slotsize, canvasX, canvasY, 0);
		}
	}

	private static void paintRadio(Painter g, byte currentText[], BrowserPage page) {
		// As for checkboxes: '1' picks icon 16, otherwise 15, and scaled pages draw nothing.
		Image slotsize = Settings.getIcon(Navigator.readAttributeBytes(page.stringTable, currentText, 1)[0] == '1'
				? 16
				: 15);
		int canvasX = getScaledX(currentText, page);
		int canvasY = getScaledY(currentText, page);
		if (!page.isFixedOrZoomed()) {
			g.drawImage(slotsize, canvasX, canvasY, 0);
		}
	}

	private static void paintSeparator(Painter g, byte currentText[],
			BrowserPage page) {
		// Fast mode draws no separator; otherwise the box is filled with its attribute 3 colour.
		if (Settings.isFastMode())
			return;

		g.begin();
		int x = getScaledX(currentText, page);
		int y = getScaledY(currentText, page);
		int width = getScaledWidth(currentText, page);
		int height = getScaledHeight(currentText, page);
		g.setColor(getAttribute(currentText, 3));
		g.fillRect(x, y, width, height);
		g.end();
	}

	/**
	 * Draws one solid line along the top of the node's box, as wide as its packed width; its
	 * height is not used.
	 */
	private static void paintHLine(Painter g, byte currentText[]) {
		g.begin();
		int x = getPackedWidth(currentText, 1);
		int y = getPackedHeight(currentText, 1);
		int width = getPackedWidth(currentText, 5);
		g.setColor(Settings.palette[299]);
		g.setStyle(0);
		g.drawLine(x, y, x + width, y);
		g.end();
	}

	/**
	 * Draws a grey box with icon 25 centred and a darker outline: width 100 and a 16 pixel icon
	 * put the icon 42 pixels in.
	 */
	private static void paintDivider(Painter g, byte currentText[]) {
		g.begin();
		int x = getPackedWidth(currentText, 1);
		int y = getPackedHeight(currentText, 1);
		int width = getPackedWidth(currentText, 5);
		int height = getPackedHeight(currentText, 5);
		Image slotsize = Settings.getIcon(25);

		g.setColor(0xdedede);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
		g.drawImage(slotsize, x + (width - slotsize.getWidth() >> 1), y
				+ (height - slotsize.getHeight() >> 1),
				Graphics.LEFT | Graphics.TOP);

		g.setColor(0xc6c6c6);
		g.drawRect(x, y, width, height);

		g.end();
	}
}
