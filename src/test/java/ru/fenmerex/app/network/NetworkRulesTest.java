package ru.fenmerex.app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.SocketTimeoutException;

import ru.fenmerex.app.R;

@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {
    @Test
    public void booleansAreReadFromOnesAndZeros() {
        Gson gson = new GsonBuilder().registerTypeAdapter(boolean.class, new JsonBooleanAdapter()).create();
        assertEquals(true, gson.fromJson("1", boolean.class));
        assertEquals(false, gson.fromJson("\"0\"", boolean.class));
        assertEquals(true, gson.fromJson("true", boolean.class));
        assertThrows(ClassCastException.class, () -> gson.fromJson("2", boolean.class));
    }

    @Test
    public void errorsAreExplainedInTheUsersLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.error_api_incorrect), new ApiException(ApiException.INCORRECT).getLocalizedMessage(context));
        assertEquals("strange_code", new ApiException("strange_code").getLocalizedMessage(context));
        assertEquals(context.getString(R.string.error_io_timeout), new ApiException(new SocketTimeoutException()).getLocalizedMessage(context));
        assertTrue(new ApiException(new IOException("reset")).getLocalizedMessage(context).endsWith("\nreset"));
    }
}
