/*
 * Keeps a static registry of text smiley codes and their images, loaded from resources when the
 * class initializes, with lookups in both directions and a shared selection list. A code whose
 * image fails to load is left out of every table. The list is filled once, by the first
 * constructor call. getSelectedCode maps the selected index back to a code, which relies on codes
 * and the list entries sharing the same order.
 */
package unnamed;

import QuickIM.QuickIMMidlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class SmileyRegistry
{
    public static String smileyBaseUrl = QuickIMMidlet.resourceRoot + "smiley/";
    public static boolean initialized = false;

    public static Hashtable codeToImage = new Hashtable();
    public static Hashtable imageToCode = new Hashtable();
    public static Vector codes = new Vector();

    public static List smileyList = new List(Strings.text[78], List.IMPLICIT);
    public static Command cancelCommand = new Command(Strings.text[18], Command.CANCEL, 2);
    public static Command insertCommand = new Command(Strings.text[25], Command.OK, 1);

    static 
    {
        registerSmiley(":)", "smiley");
        registerSmiley(":(", "sad");
        registerSmiley(";)", "wink");
        registerSmiley(":'(", "cry");
        registerSmiley(":D", "lol");
        registerSmiley("(H)", "glasses");
        registerSmiley(":P", "tongue");
        registerSmiley(":-#", "silent");
        registerSmiley(":S", "what");
        registerSmiley(":|", "neutral");
        registerSmiley("(K)", "kiss");
        registerSmiley("(L)", "heart");
        registerSmiley("(U)", "heart_b");

        smileyList.addCommand(insertCommand);
        smileyList.addCommand(cancelCommand);
    }

    public SmileyRegistry()
    {
        populateList();
    }

    private static void registerSmiley(String code, String name)
    {
        try
        {
            // Each name maps to a PNG under smileyBaseUrl; for example, "sad" loads sad.png from
            // there. If the file is missing, the code is skipped without any error.
            Image smiley = Image.createImage(smileyBaseUrl + name + ".png");

            codeToImage.put(code, smiley);
            // The Image object itself is the key, so the reverse lookup only works for the same
            // instance that getImage returns.
            imageToCode.put(smiley, code);
            codes.addElement(code);
        }
        catch (Exception ex)
        {
            return;
        }
    }

    public static Image getImage(String code)
    {
        return (Image)codeToImage.get(code);
    }

    public static String getCode(Image image)
    {
        return (String)imageToCode.get(image);
    }

    public static String findCode(String content)
    {
        // Every registered code is 2 or 3 characters long, so any other length is rejected before
        // the scan.
        if (content == null || content.length() < 2 || content.length() > 3) return null;

        char start = content.charAt(0);
        // A quick first-character filter: every registered code starts with ':', ';' or '('.
        if (!isSmileyStart(start)) return null;

        for (int i = 0; i < codes.size(); i++)
        {
            String code = (String)codes.elementAt(i);
            if (code.equals(content)) return code;
        }

        return null;
    }

    public static boolean isSmileyStart(char c)
    {
        return (c == ':' || c == ';' || c == '(');
    }

    private static void populateList()
    {
        // The initialized flag stops later instances from appending duplicate entries to the
        // shared list.
        if (initialized) return;

        for (int i = 0; i < codes.size(); i++)
        {
            String code = (String)codes.elementAt(i);
            Image  image = (Image)codeToImage.get(code);
            smileyList.append(" " + code, image);
        }
        initialized = true;
    }

    public static String getSelectedCode()
    {
        int index = smileyList.getSelectedIndex();
        // With nothing selected, getSelectedIndex returns -1 and elementAt throws.
        return (String)codes.elementAt(index);
    }
}
