/*
 * Saves one package in the "ready" state directly into LocalInventories, then builds MainActivity
 * and checks that home lists it by branch and revision with its send and new-inventory actions.
 */
package com.garvotor.inventario.gun;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void homeListsASavedPackage() throws Exception {
        Fixtures.standIn();
        String id = "0b7f3c1e-2a4d-4e5f-8a9b-1c2d3e4f5a6b";
        // The package is saved before the activity is built, so home finds it on its first load.
        new LocalInventories(RuntimeEnvironment.getApplication().getFilesDir()).save(id, new JSONObject()
                .put("Envelope", new JSONObject().put("Id", id).put("Branch", "Centro Norte").put("Revision", 2))
                .put("Access", "token").put("State", "ready").toString());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, Fixtures.home()).setup().get();
        // The row joins branch and revision with " · " and puts the state on a second line.
        assertTrue(Fixtures.shows(activity, "Centro Norte · Revisión 2\nListo para enviar"));
        assertTrue(Fixtures.shows(activity, "Enviar"));
        assertTrue(Fixtures.shows(activity, "Nuevo inventario"));
    }
}
