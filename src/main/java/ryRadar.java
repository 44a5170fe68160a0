/**
 * The hub between the menus of one page. A menu with Satellites=yes and a Name transmits the item
 * under the pointer here, and the satellite applets of the same page read it from name.
 */
public class ryRadar {

    // latest name transmitted: "m2-3-1", or "-^-" when nothing is hovered
    static String name;

    public static void transmitName(String menuItem) {
        name = menuItem;
    }

}
