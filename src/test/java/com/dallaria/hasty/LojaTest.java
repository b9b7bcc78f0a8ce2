/*
 * Drives the /loja menus by typed input in a TestServer. It covers the bundled first menu and
 * cart, the menu parsing rules on two versions, the repair of a damaged loja.yml, cart paging and
 * removal, and checkout against a local StoreServer. "click N" clicks slot N of the open menu, and
 * cart state is read on the main thread through sync.
 */
package com.dallaria.hasty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.store.StoreServer;

class LojaTest {
    /**
     * The lore line every cart entry shows, which marks the slots that hold entries.
     */
    static final String REMOVE_LINE = "§cClique para remover o item do carrinho";

    @TempDir
    Path dir;

    /**
     * Reads on the main thread, where carts are changed; the list returned is the player's live
     * cart.
     */
    static List<ItemStack> cart(TestServer server) throws Exception {
        return server.sync(() -> server.plugin.getCart().cart(server.player).items());
    }

    @Test
    void lojaOpensTheFirstMenuAndAddsProductsToTheCart() throws Exception {
        try (TestServer server = new TestServer(dir, null)) {
            server.input("/loja");
            Inventory menu = server.player.openInventory;
            // The bundled first menu has three rows, with the VIP product in slot 11.
            assertEquals(27, menu.getSize());
            ItemStack vip = menu.getItem(11);
            assertEquals(Material.DIAMOND, vip.getType());
            assertEquals("§bVIP", vip.getItemMeta().getDisplayName());
            assertEquals(List.of("§7Acesso VIP por 30 dias."), vip.getItemMeta().getLore());

            // Slot 11 carries add_to_cart, which stores a copy of the item.
            server.input("click 11");
            assertEquals("§a[Hasty] §fItem adicionado ao carrinho.", server.lastMessage());
            assertEquals(List.of("§bVIP"), cart(server).stream().map(i -> i.getItemMeta().getDisplayName()).toList());
            // The click was cancelled: nothing reached the player's inventory and the menu item is
            // unchanged.
            assertNull(server.player.inventory.getItem(0));
            assertEquals(vip.toString(), menu.getItem(11).toString());
            // A drag in a menu inventory is cancelled as well.
            InventoryDragEvent drag = new InventoryDragEvent(server.player, menu);
            server.sync(() -> { server.host.callEvent(drag); return null; });
            assertTrue(drag.isCancelled());
        }
    }

    @Test
    void menuRulesForMaterialsSlotsModelsAndLinks() throws Exception {
        // A row_count of 1 gives nine slots, so slot_9 lies past the end; the unknown material and
        // the action naming an absent menu exercise the fallbacks.
        String loja = """
            firstmenu:
              title: Teste
              row_count: 1
              slot_0: {material: NOT_A_THING}
              slot_1: {material: DIAMOND, custom_model_data: vip_model}
              slot_2: {material: PAPER, nbt_strings: {action: "open:nenhum"}}
              slot_9: {material: DIAMOND}
            cart:
              item_slots: [1]
            """;
        for (String version : List.of("1.21.4-R0.1-SNAPSHOT", "1.21.1-R0.1-SNAPSHOT")) {
            // Each version gets its own directory holding the same loja.yml.
            Path run = Files.createDirectories(dir.resolve(version));
            Files.createDirectories(run.resolve("plugins/Hasty"));
            Files.writeString(run.resolve("plugins/Hasty/loja.yml"), loja);
            try (TestServer server = new TestServer(run, null, version)) {
                server.input("/loja");
                Inventory menu = server.player.openInventory;
                assertEquals(9, menu.getSize());
                // An unknown material is shown as a barrier.
                assertEquals(Material.BARRIER, menu.getItem(0).getType());
                List<String> model = menu.getItem(1).getItemMeta().getCustomModelDataComponent().getStrings();
                // The custom model strings are set only where the version supports the texture
                // pack, so 1.21.1 gets an empty list.
                assertEquals(version.startsWith("1.21.4") ? List.of("vip_model") : List.of(), model);
                server.input("click 2");
                // An open: action that names no section answers with this message.
                assertEquals("§cMenu 'nenhum' nao encontrado.", server.lastMessage());
            }
        }
    }

    @Test
    void damagedLojaYmlIsRepairedKeepingItsHeader() throws Exception {
        Files.createDirectories(dir.resolve("plugins/Hasty"));
        // The file has only a header, one slot and a cart title, and the other keys are missing.
        Files.writeString(dir.resolve("plugins/Hasty/loja.yml"), "# Minha loja\n# segunda linha\nfirstmenu:\n  slot_1:\n    material: DIAMOND\ncart:\n  title: Carrinho\n");
        try (TestServer server = new TestServer(dir, null)) {
            String repaired = Files.readString(server.data.resolve("loja.yml"));
            // The repair keeps the leading comment lines and the values already set, such as the
            // cart's title, and fills the missing keys with defaults.
            assertTrue(repaired.startsWith("# Minha loja\n# segunda linha\n"), repaired);
            assertTrue(repaired.contains("\"item_slots\": [10, 11, 12, 13, 14, 15, 16]"), repaired);
            assertTrue(repaired.contains("\"title\": \"Sem nome\""), repaired);
            assertTrue(repaired.contains("\"row_count\": 6"), repaired);
            assertTrue(repaired.contains("\"title\": \"Carrinho\""), repaired);
        }
    }

    @Test
    void cartPagesThroughItsSlotsAndRemovesClickedEntries() throws Exception {
        try (TestServer server = new TestServer(dir, null)) {
            server.input("/loja");
            // Eight products are added, then slot 15 opens the cart.
            for (int i = 0; i < 8; i++) server.input("click 11");
            server.input("click 15");
            Inventory page = server.player.openInventory;
            // Slots 10 to 16 hold the first page's seven entries; slot 18 has no back arrow, and
            // slot 26 holds the next arrow because an eighth entry is left.
            for (int slot = 10; slot <= 16; slot++) assertTrue(page.getItem(slot).getItemMeta().getLore().contains(REMOVE_LINE));
            assertNull(page.getItem(18));
            assertEquals(Material.ARROW, page.getItem(26).getType());

            // cart_next moves to page 1, which holds only the eighth entry in slot 10, with a back
            // arrow in slot 18 and no next arrow.
            server.input("click 26");
            page = server.player.openInventory;
            assertEquals(Material.DIAMOND, page.getItem(10).getType());
            assertNull(page.getItem(11));
            assertEquals(Material.ARROW, page.getItem(18).getType());
            assertNull(page.getItem(26));

            // Removing the only entry of page 1 leaves one page: the stale page is clamped to 0.
            server.input("click 10");
            // Seven entries fit on one page, so the stored page 1 is clamped and saved back as 0,
            // and the next arrow is gone.
            assertEquals(7, cart(server).size());
            assertEquals(0, (int) server.sync(() -> server.plugin.getCart().page(server.player)));
            assertNull(server.player.openInventory.getItem(26));
            // The removed entry is not given to the player.
            assertNull(server.player.inventory.getItem(0));
        }
    }

    @Test
    void checkoutSendsTheCartAndShowsTheStoresPixCode() throws Exception {
        // No queue file is passed; this test uses only the checkout endpoint.
        StoreServer store = StoreServer.start(0, "hy-test", null);
        // The trailing slash is trimmed from api_url, as settingsRules shows.
        String settings = "server_credential: hy-test\napi_url: http://localhost:" + store.port() + "/\n";
        try (TestServer server = new TestServer(dir, settings)) {
            // Slot 15 opens the empty cart and its slot 23 starts checkout, which stops at the
            // empty check before any request is made.
            server.input("/loja", "click 15", "click 23");
            assertEquals("§c[Hasty] §fSeu carrinho está vazio.", server.lastMessage());
            assertTrue(store.log.isEmpty());

            // Slot 21 of the cart leads back to the first menu, whose slots 11 and 13 add two
            // products before checkout.
            server.input("click 21", "click 11", "click 13", "click 15", "click 23");
            // The QR map appears once the asynchronous request has returned and generateQr has run
            // on the main thread.
            TestServer.await(() -> server.player.shownInHand != null, 5);
            // Seventy ticks exceed the 60-tick poll delay, so at least one status read reaches the
            // store.
            server.input("wait 70");
            String payload = TestServer.decodeMap(server.map(1));
            // The payload read from the map names the checkout id, the player and the product ids
            // in cart order, and the store logged the same pixPayload.
            assertTrue(payload.matches("PIX [-0-9a-f]{36} Steve vip,coins_1000"), payload);
            assertTrue(store.log.stream().anyMatch(line -> line.contains("\"pixPayload\":\"" + payload + "\"")));
            // The payload's second field is the checkout id, which the status poll puts in its
            // path.
            assertTrue(store.log.stream().anyMatch(line -> line.startsWith("<- GET /v2/plugin/checkout/" + payload.split(" ")[1])));
            assertEquals("§aPagamento via Pix", server.player.shownInHand.getItemMeta().getDisplayName());
            // Only a paid status empties the cart, so both entries are still there.
            assertEquals(2, cart(server).size());
        } finally {
            store.stop();
        }
    }

    @Test
    void checkoutRefusedByTheStoreAnswersAFailure() throws Exception {
        StoreServer store = StoreServer.start(0, "hy-test", null);
        // hy-outra is not the credential the store accepts, so the store refuses the checkout, and
        // start logs the failure and tells the player.
        String settings = "server_credential: hy-outra\napi_url: http://localhost:" + store.port() + "\n";
        try (TestServer server = new TestServer(dir, settings)) {
            server.input("/loja", "click 11", "click 15", "click 23");
            TestServer.await(() -> "§c[Hasty] §fNão foi possível iniciar o pagamento. Tente novamente.".equals(server.lastMessage()), 5);
            // The request was sent, but no QR map was shown.
            assertFalse(store.log.isEmpty());
            assertNull(server.player.shownInHand);
        } finally {
            store.stop();
        }
    }
}
