/*
 * Viewport that hosts an embedded pilot for a document element, and sizes and paints it as an
 * object painter for the layout. A heavyweight pilot is wrapped in an AWT container made by the
 * owning pane, while a lightweight LPilot is sized and painted directly. Most methods therefore
 * branch on whether the container exists. Construction names the viewport from the element and
 * adds it as a child of the owner pilot's viewport. Attribute changes on the element either force
 * a relayout or reload an iframe.
 */
package ice.pilots.html4;

import ice.storm.LPilot;
import ice.storm.Pilot;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;

public class EmbeddedObject extends Viewport implements ObjectPainter {

	/**
	 * Counts every name resolution across all instances, including those that take a name from an
	 * attribute, so generated names can skip numbers.
	 */
	private static int embedCount = 0;

	private DElement ownerElement;
	ObjectBox box;
	private int defaultHeight = 10;
	private int defaultWidth = 10;

	EmbeddedObject(StormBase owner, DElement element) {
		super(owner, resolveName(element));
		ownerElement = element;
		ownerElement.getPilot().getPilotViewport().addChild(this);
	}

	/**
	 * Tries attribute 63, then attribute 50, and only then a generated name. For example, when two
	 * elements were resolved before, an element with neither attribute becomes embed3.
	 */
	private static String resolveName(DElement node) {
		embedCount++;
		String name = node.getAttribute(63);
		if (name == null) {
			name = node.getAttribute(50);
			if (name == null) {
				name = "embed" + embedCount;
			}
		}
		return name;
	}

	void setDefaultSize(int width, int height) {
		defaultWidth = width;
		defaultHeight = height;
	}

	/**
	 * Detaches the container from its AWT parent before dropping the element and box references.
	 */
	public void dispose() {
		if (container != null) {
			Container p = container.getParent();
			if (p != null) {
				p.remove(container);
			}
		}
		ownerElement = null;
		box = null;
		super.dispose();
	}

	/**
	 * Colors, border visibility and font hints have no effect on an embedded viewport.
	 */
	public void setForeground(Color color) {
	}

	public void setBackground(Color color) {
	}

	public void setBorderVisible(boolean visible) {
	}

	public void setFontHints(CSSAttribs attribs) {
	}

	/**
	 * When a container exists, each new box is checked against the AWT tree through the owning
	 * pane.
	 */
	public void setBox(ObjectBox ob) {
		box = ob;
		if (container != null) {
			CSSLayout view = ownerElement.getPilot().getCSSLayout();
			view.docPane.checkAwtTree(ob, container);
		}
	}

	public ObjectBox getBox() {
		return box;
	}

	public void setPainterSize(int width, int height) {
		if (container != null) {
			container.setSize(width, height);
		} else {
			Pilot p = getPilot();
			if (p instanceof LPilot) {
				((LPilot) p).setSize(width, height);
			}
		}
	}

	/**
	 * The preferred size comes from the container, else from a lightweight pilot, else from the
	 * default of 10 or the value set by setDefaultSize.
	 */
	public int getPrefWidth() {
		if (container != null) {
			Dimension d = container.getPreferredSize();
			if (d != null) {
				return d.width;
			}
		} else {
			Pilot p = getPilot();
			if (p instanceof LPilot) {
				return ((LPilot) p).getWidth();
			}
		}
		return defaultWidth;
	}

	public int getPrefHeight() {
		if (container != null) {
			Dimension d = container.getPreferredSize();
			if (d != null) {
				return d.height;
			}
		} else {
			Pilot p = getPilot();
			if (p instanceof LPilot) {
				return ((LPilot) p).getHeight();
			}
		}
		return defaultHeight;
	}

	/**
	 * A visible container paints itself, so nothing is drawn here. A hidden one gets a light gray
	 * outline: for a 100 by 50 container, drawRect(0, 0, 99, 49) keeps it inside the bounds.
	 */
	public void draw(Graphics g) {
		if (container != null) {
			if (container.isVisible()) {
				return;
			}
			g.setColor(Color.lightGray);
			Dimension s = container.getSize();
			g.drawRect(0, 0, s.width - 1, s.height - 1);
		} else {
			Pilot p = getPilot();
			if (p instanceof LPilot) {
				((LPilot) p).paint(g);
			}
		}
	}

	/**
	 * A lightweight pilot replaces any earlier pilot without going through the superclass and gets
	 * no container. Any other pilot is set by the superclass and wrapped in a container the first
	 * time it offers a component.
	 */
	public void setPilot(Pilot pilot) {
		if (pilot instanceof LPilot) {
			if (this.pilot != null) {
				removePilot();
			}
			this.pilot = pilot;
		} else {
			super.setPilot(pilot);
			Component c = getPilotComponent();
			if (c != null && container == null) {
				CSSLayout view = ownerElement.getPilot().getCSSLayout();
				container = view.docPane.createEmbeddedContainer(this, c);
			}
		}
	}

	public Container getContainer() {
		// With no container of its own, the owner pilot's viewport container is returned.
		if (container == null) {
			return ownerElement.getPilot().getViewportContainer();
		}
		return container;
	}

	/**
	 * Attribute ids 119 and 45 mark the document as changed and revalidate its layout. Any other
	 * attribute change on an element with tag id 45 reloads it as an iframe into this viewport.
	 */
	public void onElementAttrChange(DElement target, DAttr attr) {
		if (attr.nameId == 119
			|| attr.nameId == 45) {
			ownerElement.doc.mutate();
			ownerElement.doc.pilot.getCSSLayout().validateLayout();
		} else if (target.tagId == 45) {
			DIFrameElement iframe = (DIFrameElement) target;
			iframe.getPilot().objectPool.loadIFrame(iframe, this);
		}
	}

	/**
	 * Without a container, the preferred size of the lightweight pilot or the default is used.
	 */
	public int getClientWidth() {
		if (container == null) {
			return getPrefWidth();
		}
		return container.getSize().width;
	}

	/**
	 * Mirrors getClientWidth, using the preferred height when there is no container.
	 */
	public int getClientHeight() {
		if (container == null) {
			return getPrefHeight();
		}
		return container.getSize().height;
	}

}
