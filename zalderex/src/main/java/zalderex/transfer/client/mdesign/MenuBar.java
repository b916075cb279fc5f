/*
 * Builds the application's menu bar from configuration resources and keeps its Open entry in step
 * with transfer and filter activity. The constructor reads labels and colours from Conf and
 * creates either a File menu holding Open or a lone top-level Open item, plus a Help menu. Clicks
 * come back to actionPerformed, which opens the FileBrowser or shows an About message. As a
 * transfer and filter listener, it disables Open while work runs and re-enables it when that work
 * ends, is cancelled or fails.
 */
package zalderex.transfer.client.mdesign;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.FilterListener;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MenuBar extends JMenuBar implements ActionListener,TransferListener,FilterListener
{
	private static final Log log=LogFactory.getLog(MenuBar.class);

	private TransferController controller=null;
	private JMenuItem openItem=null;
	private JMenu fileMenu=null;
	private Conf conf=null;
	private FileBrowser fbrowser=null;

	public MenuBar(Conf conf)
	{
		super();

		this.conf=conf;
		// The browser is created once, gets this bar as its parent, and is reused for every Open
		// click.
		this.fbrowser=new FileBrowser(this.conf);
		this.fbrowser.setParent(this);

		// Color scheme for menubar menus: property first, resource as fallback
		String menuColor;
		Color colorFore=null;
		// Each colour is looked up as a property first, and the resource of the same key is tried
		// only when that gives no colour; if both give null, the Swing default stays, as the null
		// checks further down show.
		menuColor=this.conf.getProperty("menu.color.foreground");
		colorFore=this.conf.getColor(menuColor);
		if(colorFore==null)
		{
			menuColor=this.conf.getResource("menu.color.foreground");
			colorFore=this.conf.getColor(menuColor);
		}

		Color colorBack=null;
		menuColor=this.conf.getProperty("menu.color.background");
		colorBack=this.conf.getColor(menuColor);
		if(colorBack==null)
		{
			menuColor=this.conf.getResource("menu.color.background");
			colorBack=this.conf.getColor(menuColor);
		}

		//First Menu: File->Open
		this.fileMenu=null;
		this.openItem=null;
		// Without a menu.file resource there is no Open entry at all and openItem stays null,
		// which is why every later use of openItem checks for null.
		String menu=this.conf.getResource("menu.file");
		if (menu!=null)
		{
			this.fileMenu=new JMenu(menu);
			String submenu=this.conf.getResource("menu.file.open");
			if (submenu!=null)
			{
				this.openItem=new JMenuItem(submenu);
				this.openItem.addActionListener(this);
				this.fileMenu.add(this.openItem);
				this.add(this.fileMenu);
			}
			else
			{
				// With no Open sub-label, the File label itself becomes a clickable item placed
				// straight on the bar; fileMenu is still created but never added, and
				// actionPerformed matches this item by the menu.file text.
				this.openItem=new JMenuItem(menu);
				this.openItem.addActionListener(this);
				this.add(this.openItem);
			}
		}

		//Second Menu: Help->About
		JMenu helpMenu=null;
		JMenuItem aboutItem=null;
		// The Help menu is added even when it has no About item.
		menu=this.conf.getResource("menu.help");
		if (menu!=null)
		{
			helpMenu=new JMenu(menu);
			String submenu=this.conf.getResource("menu.help.about");
			if (submenu!=null)
			{
				aboutItem=new JMenuItem(submenu);
				aboutItem.addActionListener(this);
				helpMenu.add(aboutItem);
			}
			this.add(helpMenu);
		}


		//General settings, if any
		if (colorFore!=null)
		{
			this.setForeground(colorFore);
			if (this.fileMenu!=null) this.fileMenu.setForeground(colorFore);
			if (helpMenu!=null) helpMenu.setForeground(colorFore);
			if (this.openItem!=null) this.openItem.setForeground(colorFore);
			if (aboutItem!=null) aboutItem.setForeground(colorFore);
		}
		if (colorBack!=null)
		{
			this.setBackground(colorBack);
			if (this.fileMenu!=null) this.fileMenu.setBackground(colorBack);
			if (helpMenu!=null) helpMenu.setBackground(colorBack);
			if (this.openItem!=null) this.openItem.setBackground(colorBack);
			if (aboutItem!=null) aboutItem.setBackground(colorBack);
		}
	}



	/** Handle MenuBar Events
	 **/
	public void actionPerformed(ActionEvent evt)
	{
		// No action command is set on the items, so Swing reports each item's text, and comparing
		// that text with the same resource strings routes the click; an item whose text equals
		// menu.file.open, for example, opens the browser.
		if (evt.getActionCommand().equals(this.conf.getResource("menu.file.open"))||
			evt.getActionCommand().equals(this.conf.getResource("menu.file")))
		{
			this.fbrowser.browse(true);
		}
		else if (evt.getActionCommand().equals(this.conf.getResource("menu.help.about")))
		{
			String about=this.conf.getResource("menu.help.about.msg");
			// A missing or empty about message falls back to built-in product text.
			if (about==null||
				about.length()==0)
			{
				about="ZaldeRex 3.3"+Conf.CR+
					  "http://www.transfer-client.example";
			}
			JOptionPane.showMessageDialog(this,about);
		}
	}



	/**
	 * Open stays disabled for the length of a transfer; the trigger, completion, cancel and
	 * failure callbacks below turn it back on.
	 */
	public void transferStarted(Object file,long size)
	{
		this.setOpenItemEnabled(false);
	}



	public void transferTriggered(List files, int type)
	{
		this.setOpenItemEnabled(true);
	}



	/**
	 * Progress callbacks leave the menu unchanged.
	 */
	public void dataRead(long count)
	{
	}



	public void transferCompleted(Object file,byte[] response)
	{
		this.setOpenItemEnabled(true);
	}



	public void transferDone(List files)
	{
	}



	public void transferCancelled()
	{
		this.setOpenItemEnabled(true);
	}



	public void transferFailed(ClientException e)
	{
		this.setOpenItemEnabled(true);
	}



	public void dataFiltered(long count)
	{
	}



	/**
	 * Filtering blocks Open the same way, from filterStarting until filterCompleted or
	 * filterFailed.
	 */
	public void filterStarting(Object src,String id,Object filter)
	{
		this.setOpenItemEnabled(false);
	}



	public void filterStarted(Object src,String id,Object filter)
	{
		this.setOpenItemEnabled(false);
	}



	public void filterCompleted(Object dest,String id)
	{
		this.setOpenItemEnabled(true);
	}



	public void filterFailed(ClientException e)
	{
		this.setOpenItemEnabled(true);
	}



	public void setController(TransferController controller)
	{
		this.controller=controller;
		this.fbrowser.setController(controller);
	}


	public JMenuItem getOpenItem()
	{
		return(this.openItem);
	}



	public JMenu getFileMenu()
	{
		return(this.fileMenu);
	}



	/**
	 * Does nothing when the configuration produced no Open item.
	 */
	public void setOpenItemEnabled(boolean state)
	{
		if (this.openItem!=null) this.openItem.setEnabled(state);
	}
}
