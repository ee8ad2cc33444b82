/*
 * Hand-written kotlinx.serialization serializer for AdPayload. It uses the plugin's internal API,
 * which is the reason for the file-level suppression, and encoding is delegated to AdPayload's
 * generated write$Self. The descriptor declares 32 required elements named "0" to "31".
 * childSerializers and deserialize must follow that same index order: element 1 is a list of
 * AdRecord and every other element is a string. Decoding first collects values into nullable
 * locals and only then builds AdPayload. Because each local is unwrapped with !!, any element the
 * input lacks surfaces as a NullPointerException and not as a serialization exception.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.AdPayload

/**
 * The opt-in is needed because GeneratedSerializer and PluginGeneratedSerialDescriptor belong to
 * the internal serialization API.
 */
@OptIn(InternalSerializationApi::class)
object PayloadSerializer : GeneratedSerializer<AdPayload> {
    /**
     * The serial name given here is the type name that formats see, not AdPayload's Kotlin name.
     * The count of 32 must equal the number of addElement calls below.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.o1", this, 32).apply {
            // Each element's name is its own index, so JSON keys are "0" through "31". Since no
            // element is optional, none of them may be left out of the input.
            addElement("0", isOptional = false)
            addElement("1", isOptional = false)
            addElement("2", isOptional = false)
            addElement("3", isOptional = false)
            addElement("4", isOptional = false)
            addElement("5", isOptional = false)
            addElement("6", isOptional = false)
            addElement("7", isOptional = false)
            addElement("8", isOptional = false)
            addElement("9", isOptional = false)
            addElement("10", isOptional = false)
            addElement("11", isOptional = false)
            addElement("12", isOptional = false)
            addElement("13", isOptional = false)
            addElement("14", isOptional = false)
            addElement("15", isOptional = false)
            addElement("16", isOptional = false)
            addElement("17", isOptional = false)
            addElement("18", isOptional = false)
            addElement("19", isOptional = false)
            addElement("20", isOptional = false)
            addElement("21", isOptional = false)
            addElement("22", isOptional = false)
            addElement("23", isOptional = false)
            addElement("24", isOptional = false)
            addElement("25", isOptional = false)
            addElement("26", isOptional = false)
            addElement("27", isOptional = false)
            addElement("28", isOptional = false)
            addElement("29", isOptional = false)
            addElement("30", isOptional = false)
            addElement("31", isOptional = false)
        }

    /**
     * Entry i is the serializer for element i. PluginGeneratedSerialDescriptor reads its element
     * descriptors from this array, so the order must match the addElement calls.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        // A single String serializer instance fills the 31 string slots.
        val string = String.serializer()
        return arrayOf(
            string,
            ListSerializer(AdRecordSerializer),
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string,
            string
        )
    }

    /**
     * Reads the 32 elements in one of two ways, depending on what the format supports. It then
     * ends the structure and maps the locals onto the AdPayload constructor.
     */
    override fun deserialize(decoder: Decoder): AdPayload {
        val d = decoder.beginStructure(descriptor)

        // Every local starts as null, so an element the input never supplies stays null until it
        // reaches the !! below.
        var apid: String? = null
        var pay: List<AdRecord>? = null
        var mad: String? = null
        var pln: String? = null
        var ord: String? = null
        var pid: String? = null
        var crq: String? = null
        var oid: String? = null
        var rqid: String? = null
        var cri: String? = null
        var gen: String? = null
        var sup: String? = null
        var ic: String? = null
        var bn: String? = null
        var lat: String? = null
        var snid: String? = null
        var hs: String? = null
        var emid: String? = null
        var sts: String? = null
        var ram: String? = null
        var siv: String? = null
        var fnt: String? = null
        var acm: String? = null
        var pcm: String? = null
        var kgn: String? = null
        var uaps: String? = null
        var aiid: String? = null
        var adid: String? = null
        var psn: String? = null
        var apn: String? = null
        var cru: String? = null
        var spn: String? = null

        // decodeSequentially is true only for formats that guarantee every element arrives in
        // index order. In that case all 32 are read back to back without asking for indices.
        if (d.decodeSequentially()) {
            apid = d.decodeStringElement(descriptor, 0)
            // Nothing has been decoded yet, so the previous value passed is null.
            pay = d.decodeSerializableElement(
                descriptor,
                1,
                ListSerializer(AdRecordSerializer),
                null
            )
            mad = d.decodeStringElement(descriptor, 2)
            pln = d.decodeStringElement(descriptor, 3)
            ord = d.decodeStringElement(descriptor, 4)
            pid = d.decodeStringElement(descriptor, 5)
            crq = d.decodeStringElement(descriptor, 6)
            oid = d.decodeStringElement(descriptor, 7)
            rqid = d.decodeStringElement(descriptor, 8)
            cri = d.decodeStringElement(descriptor, 9)
            gen = d.decodeStringElement(descriptor, 10)
            sup = d.decodeStringElement(descriptor, 11)
            ic = d.decodeStringElement(descriptor, 12)
            bn = d.decodeStringElement(descriptor, 13)
            lat = d.decodeStringElement(descriptor, 14)
            snid = d.decodeStringElement(descriptor, 15)
            hs = d.decodeStringElement(descriptor, 16)
            emid = d.decodeStringElement(descriptor, 17)
            sts = d.decodeStringElement(descriptor, 18)
            ram = d.decodeStringElement(descriptor, 19)
            siv = d.decodeStringElement(descriptor, 20)
            fnt = d.decodeStringElement(descriptor, 21)
            acm = d.decodeStringElement(descriptor, 22)
            pcm = d.decodeStringElement(descriptor, 23)
            kgn = d.decodeStringElement(descriptor, 24)
            uaps = d.decodeStringElement(descriptor, 25)
            aiid = d.decodeStringElement(descriptor, 26)
            adid = d.decodeStringElement(descriptor, 27)
            psn = d.decodeStringElement(descriptor, 28)
            apn = d.decodeStringElement(descriptor, 29)
            cru = d.decodeStringElement(descriptor, 30)
            spn = d.decodeStringElement(descriptor, 31)
        } else {
            // Other formats, JSON for example, report elements in any order. Each reported index
            // fills its local, and a repeated index overwrites the earlier value.
            loop@ while (true) {
                when (val index = d.decodeElementIndex(descriptor)) {
                    0 -> apid = d.decodeStringElement(descriptor, 0)
                    // The list decoded so far is passed as the previous value, so the list
                    // serializer receives it if this element repeats.
                    1 -> pay = d.decodeSerializableElement(
                        descriptor,
                        1,
                        ListSerializer(AdRecordSerializer),
                        pay
                    )
                    2 -> mad = d.decodeStringElement(descriptor, 2)
                    3 -> pln = d.decodeStringElement(descriptor, 3)
                    4 -> ord = d.decodeStringElement(descriptor, 4)
                    5 -> pid = d.decodeStringElement(descriptor, 5)
                    6 -> crq = d.decodeStringElement(descriptor, 6)
                    7 -> oid = d.decodeStringElement(descriptor, 7)
                    8 -> rqid = d.decodeStringElement(descriptor, 8)
                    9 -> cri = d.decodeStringElement(descriptor, 9)
                    10 -> gen = d.decodeStringElement(descriptor, 10)
                    11 -> sup = d.decodeStringElement(descriptor, 11)
                    12 -> ic = d.decodeStringElement(descriptor, 12)
                    13 -> bn = d.decodeStringElement(descriptor, 13)
                    14 -> lat = d.decodeStringElement(descriptor, 14)
                    15 -> snid = d.decodeStringElement(descriptor, 15)
                    16 -> hs = d.decodeStringElement(descriptor, 16)
                    17 -> emid = d.decodeStringElement(descriptor, 17)
                    18 -> sts = d.decodeStringElement(descriptor, 18)
                    19 -> ram = d.decodeStringElement(descriptor, 19)
                    20 -> siv = d.decodeStringElement(descriptor, 20)
                    21 -> fnt = d.decodeStringElement(descriptor, 21)
                    22 -> acm = d.decodeStringElement(descriptor, 22)
                    23 -> pcm = d.decodeStringElement(descriptor, 23)
                    24 -> kgn = d.decodeStringElement(descriptor, 24)
                    25 -> uaps = d.decodeStringElement(descriptor, 25)
                    26 -> aiid = d.decodeStringElement(descriptor, 26)
                    27 -> adid = d.decodeStringElement(descriptor, 27)
                    28 -> psn = d.decodeStringElement(descriptor, 28)
                    29 -> apn = d.decodeStringElement(descriptor, 29)
                    30 -> cru = d.decodeStringElement(descriptor, 30)
                    31 -> spn = d.decodeStringElement(descriptor, 31)

                    -1 -> break@loop
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // endStructure runs after all elements are read and before any null check, so a missing
        // element fails only at construction.
        d.endStructure(descriptor)
        // Locals do not map to parameters of the same name. Element 6 (crq) goes to cru and
        // element 30 (cru) goes to crq. Element 9 (cri) goes to cru2 and element 31 (spn) goes to
        // keywords. Keep these pairings when editing.
        return AdPayload(
            appid = apid!!,
            payload = pay!!,
            mads = mad!!,
            placed = pln!!,
            order = ord!!,
            pubid = pid!!,
            cru = crq!!,
            osd = oid!!,
            requestId = rqid!!,
            cru2 = cri!!,
            generativeAi = gen!!,
            super1 = sup!!,
            ic1 = ic!!,
            backupNetwork = bn!!,
            lat = lat!!,
            snid1 = snid!!,
            hs = hs!!,
            emid = emid!!,
            sts = sts!!,
            ram = ram!!,
            siv = siv!!,
            fnt = fnt!!,
            acm = acm!!,
            pcm = pcm!!,
            kgn = kgn!!,
            uaps = uaps!!,
            aiid = aiid!!,
            adid = adid!!,
            psn = psn!!,
            apn = apn!!,
            crq = cru!!,
            keywords = spn!!
        )
    }

    /**
     * Which elements are written, and in what order, is decided by AdPayload's generated
     * write$Self. deserialize must read the indices the way that method writes them.
     */
    override fun serialize(encoder: Encoder, value: AdPayload) {
        val output = encoder.beginStructure(descriptor)
        // write$Self is invisible to ordinary code, and the file-level suppression is what allows
        // this call.
        AdPayload.`write$Self`(value, output, descriptor)
        output.endStructure(descriptor)
    }
}
