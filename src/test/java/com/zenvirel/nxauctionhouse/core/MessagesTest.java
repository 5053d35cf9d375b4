package com.zenvirel.nxauctionhouse.core;

import com.zenvirel.nxauctionhouse.StandInTestBase;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Messages come from the language file in the data folder, then the bundled English, then the code. */
class MessagesTest extends StandInTestBase {

    @Test
    void editedLanguageFileChangesWhatPlayersRead() throws Exception {
        Files.createDirectories(dataFolder().resolve("lang"));
        Files.writeString(dataFolder().resolve("lang/en.yml"), """
                sell-success: '<green>Now listed: {item} at <gold>{price}</gold> {other}</green>'
                no-permission: '<red>Not <bold>for</bold> you</red>'
                """);
        start();
        players(0, "dave");
        expect("^\\[dave\\] Now listed: GOLD INGOT at 12 \\{other\\}$", "give dave GOLD_INGOT", "dave: /ah sell 12");
        // getRaw: the text is printed as given, so tags would show
        expect("^\\[dave\\] \\[NxAH\\] Not for you$", "perm dave nxah.history false", "dave: /ah history");
    }

    @Test
    void languageCodePicksItsFileThenBundledEnglish() throws Exception {
        Files.createDirectories(dataFolder().resolve("lang"));
        Files.writeString(dataFolder().resolve("lang/xx.yml"), "gui-opening: '<gray>Ouverture</gray>'\n");
        start("language", "xx");
        players(0, "alice", "bob");
        sell("alice", "DIAMOND", "50");
        expect("^\\[bob\\] Ouverture$", "bob: /ah");
        poll("^0: DIAMOND", "view bob");
        // bundled en.yml says "Insufficient funds."; the browser's own default names the price
        expect("^\\[bob\\] Insufficient funds\\.$", "click bob 0");
    }
}
