/*
 * Converts between a JSON object and Model.Anmeldung. fromJson walks the object's keys, matches
 * each against the eight names in options and reads that field through the shared String adapter,
 * skipping unknown keys. Keys that never appear keep the values of a default-constructed
 * Anmeldung. toJson writes all eight names in a fixed order. Both directions depend on
 * stringAdapter, which is set in the init block.
 */
package framework.base.rest

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import java.io.IOException

class Model_AnmeldungJsonAdapter(moshi: Moshi) : JsonAdapter<Model.Anmeldung>() {
    /**
     * selectName returns a name's position in this list, and that position is the branch number in
     * fromJson, so the order here and the branches there must stay in step.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "app", "vorname", "nachname", "email", "firma", "created", "anzPersonen")
    private val stringAdapter: JsonAdapter<String?>

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): Model.Anmeldung {
        var id: String? = null
        var app: String? = null
        var vorname: String? = null
        var nachname: String? = null
        var email: String? = null
        var firma: String? = null
        var created: String? = null
        var anzPersonen: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Names outside options give -1; keys may come in any order, and a repeated key keeps
            // its last value.
            when (reader.selectName(options)) {
                0 -> {
                    // A key present with a JSON null throws here, while a missing key only falls
                    // back to the default below.
                    id = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'id' was null at " + reader.path)
                }
                1 -> {
                    app = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'app' was null at " + reader.path)
                }
                2 -> {
                    vorname = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'vorname' was null at " + reader.path)
                }
                3 -> {
                    nachname = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'nachname' was null at " + reader.path)
                }
                4 -> {
                    email = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'email' was null at " + reader.path)
                }
                5 -> {
                    firma = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'firma' was null at " + reader.path)
                }
                6 -> {
                    created = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'created' was null at " + reader.path)
                }
                7 -> {
                    anzPersonen = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'anzPersonen' was null at " + reader.path)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For input {"id":"7"}, every field except id keeps its value from this default instance.
        val anmeldung = Model.Anmeldung()
        return anmeldung.copy(
        id = id ?: anmeldung.id,
        app = app ?: anmeldung.app,
        vorname = vorname ?: anmeldung.vorname,
        nachname = nachname ?: anmeldung.nachname,
        email = email ?: anmeldung.email,
        firma = firma ?: anmeldung.firma,
        created = created ?: anmeldung.created,
        anzPersonen = anzPersonen ?: anmeldung.anzPersonen)
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: Model.Anmeldung?) {
        if (value == null) {
            // Moshi's nullSafe() wrapper handles a null value before this method is reached.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("app")
        stringAdapter.toJson(writer, value.app)
        writer.name("vorname")
        stringAdapter.toJson(writer, value.vorname)
        writer.name("nachname")
        stringAdapter.toJson(writer, value.nachname)
        writer.name("email")
        stringAdapter.toJson(writer, value.email)
        writer.name("firma")
        stringAdapter.toJson(writer, value.firma)
        writer.name("created")
        stringAdapter.toJson(writer, value.created)
        writer.name("anzPersonen")
        stringAdapter.toJson(writer, value.anzPersonen)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Model.Anmeldung)"
    }

    init {
        // Looked up once per adapter instance and reused for all eight fields in both directions.
        stringAdapter = moshi.adapter(String::class.java, emptySet(), "id")
    }
}
