/*
 * Fixed English table of 51 interface strings, built when an instance is created and read by index
 * through getString. Every instance holds the same text, whatever locale and encoding it is given.
 */
package dranodor;

/** Contains all the text strings that can be displayed to the user.
 */
class StringTable
{
    /**
     * The field initializer runs before the constructor body, so the table is complete as soon as
     * construction returns.
     */
    private String[] strings = buildStrings();

    StringTable(String locale, String encoding)
    {
    }

    /** Creates the default string table.
      */
    private String[] buildStrings()
    {
        // Each index is the id that callers pass to getString, so entries must not be reordered or
        // removed. Several ids hold empty strings, and 22 and 23 share the same text.
        String[] result = new String[51];
        result[0]="ABOUT";
        result[1]="CONTINUE";
        result[2]="INSTRUCTIONS";
        result[3]="NEW GAME";
        result[4]="OFF";  
        result[5]="ON";  
        result[6]="CONTROLS";
        result[7]="SOUND";
        result[8]="Version";
        result[9]="VIBRATION";
        result[10]="";
        result[11]="POINTS";
        result[12]="PAUSED";
        result[13]="";
        result[14]="";
        result[15]="";
        result[16]="SAVE";
        result[17]="LOAD";
        result[18]="LEVEL COMPLETED";
        result[19]="RIGHT";
        result[20]="LEFT";
        result[21]="FORWARD";
        result[22]="DIAGONAL";
        result[23]="DIAGONAL";                                                                                                  
        result[24]="BACKWARD";
        result[25]="SHOOT";
        result[26]="LEVEL";
        result[27]="";       
        result[28]="GAME SAVED";
        result[29]="DESTROYED ENEMIES";
        result[30]="ENERGY ";
        result[31]="BONUS ";
        result[32]="";
        result[33]="";
        result[34]="2054, world has become a chaos due to a " +
                    "lack of water, just the strongest and " +
                    "fastest survives. Drive your armoured machine " +
                    "through a mortal road to get bonuses and all " +
                    "the items you can get\u2026. or die\u2026";
        result[35]="GAME OVER"; 
        result[36]="";
        result[37]="";
        result[38]="LEVEL ";
        result[39]="MISSION COMPLETED";
        result[40]="You've completed your mission, and have annihilated " +
                   "all the criminals that have had the population " +
                   "scared. Now the Earth is a secure place where humans " +
                   "will be able to live peacefully again soon... with " +
                   "a bit of luck...";
        result[41]="Mobile applications";
        result[42]="experts"; 
        result[43]="Produced &";
        result[44]="developed by";        
        result[45]="Press 0 To Continue";
        result[46]="EXIT"; 
        result[47]="NEXT";
        result[48]="BACK";
        result[49]="ACCEPT";
        result[50]="END";
        return result;
    }

    String getString(int id)
    {
        // Any id from 0 to 50 returns its entry, including the empty ones. Anything else, such as
        // -1 or 51, throws IllegalArgumentException, and the message reports the length 51 as max.
        if (id >= 0 && id < strings.length)
        {
            return strings[id];
        }

        throw new IllegalArgumentException("id=" + id + " is out of bounds. max=" +
                                           strings.length);
    }
}
