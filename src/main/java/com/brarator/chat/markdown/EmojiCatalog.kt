/*
 * Holds a fixed table of emoji grouped by category and derives two structures from it when the
 * object is first initialised: a name-to-character map and an ordered list of (name, character)
 * pairs used for searching. The init block walks the categories in declaration order and fills
 * both, then adds a few extra names that point at characters already in the table. `search` reads
 * only the ordered list, so results follow the table's order: prefix matches come first, then
 * substring matches, cut to a limit. Once initialised, nothing is mutated, so all three structures
 * are read-only after the init block.
 */
package com.brarator.chat.markdown

/**
 * Bundled emoji catalog.
 * Keys are short codes without colons; values are unicode emoji characters.
 */
object EmojiCatalog {

    /**
     * A `linkedMapOf` keeps categories in the order written, and the init block and the
     * empty-query case of `search` rely on that order. Each `EmojiEntry` takes the character first
     * and the short code second, matching how `search` rebuilds entries as `EmojiEntry(char,
     * name)`. One character may appear under several names, such as the eyes entry and a second
     * one named eyes2, and each name is indexed separately.
     */
    val categories: Map<String, List<EmojiEntry>> = linkedMapOf(
        "Smileys" to listOf(
            EmojiEntry("😀", "grinning"),
            EmojiEntry("😃", "smiley"),
            EmojiEntry("😄", "smile"),
            EmojiEntry("😁", "grin"),
            EmojiEntry("😆", "laughing"),
            EmojiEntry("😅", "sweat_smile"),
            EmojiEntry("😂", "joy"),
            EmojiEntry("🤣", "rofl"),
            EmojiEntry("🙂", "slight_smile"),
            EmojiEntry("😉", "wink"),
            EmojiEntry("😊", "blush"),
            EmojiEntry("😍", "heart_eyes"),
            EmojiEntry("😘", "kissing_heart"),
            EmojiEntry("😜", "stuck_out_tongue_winking_eye"),
            EmojiEntry("🤔", "thinking"),
            EmojiEntry("😐", "neutral"),
            EmojiEntry("😏", "smirk"),
            EmojiEntry("🙄", "roll_eyes"),
            EmojiEntry("😴", "sleeping"),
            EmojiEntry("😎", "sunglasses"),
            EmojiEntry("🤓", "nerd"),
            EmojiEntry("😭", "sob"),
            EmojiEntry("😱", "scream"),
            EmojiEntry("😡", "rage"),
            EmojiEntry("🥳", "partying_face"),
            EmojiEntry("🤯", "exploding_head"),
            EmojiEntry("💀", "skull"),
            EmojiEntry("🤡", "clown"),
            EmojiEntry("👻", "ghost"),
            EmojiEntry("🤖", "robot"),
            EmojiEntry("😇", "innocent"),
            EmojiEntry("🥰", "smiling_face_with_three_hearts"),
            EmojiEntry("😋", "yum"),
            EmojiEntry("🤪", "zany_face"),
            EmojiEntry("😝", "stuck_out_tongue_closed_eyes"),
            EmojiEntry("🤩", "star_struck"),
            EmojiEntry("🥺", "pleading_face"),
            EmojiEntry("😤", "triumph"),
            EmojiEntry("😩", "weary"),
            EmojiEntry("😢", "cry"),
            EmojiEntry("😟", "worried"),
            EmojiEntry("😳", "flushed"),
            EmojiEntry("🥵", "hot_face"),
            EmojiEntry("🥶", "cold_face"),
            EmojiEntry("😬", "grimacing"),
            EmojiEntry("🤤", "drooling_face"),
            EmojiEntry("😈", "smiling_imp"),
            EmojiEntry("🤠", "cowboy"),
            EmojiEntry("🤧", "sneezing_face"),
            EmojiEntry("😷", "mask"),
            EmojiEntry("🤒", "face_with_thermometer"),
            EmojiEntry("🥴", "woozy_face"),
            EmojiEntry("😵", "dizzy_face"),
            EmojiEntry("🙃", "upside_down"),
            EmojiEntry("😶", "no_mouth"),
            EmojiEntry("😪", "sleepy"),
        ),
        "People" to listOf(
            EmojiEntry("👍", "thumbsup"),
            EmojiEntry("👎", "thumbsdown"),
            EmojiEntry("👌", "ok_hand"),
            EmojiEntry("✌️", "v"),
            EmojiEntry("🤞", "crossed_fingers"),
            EmojiEntry("🤘", "metal"),
            EmojiEntry("👋", "wave"),
            EmojiEntry("🤝", "handshake"),
            EmojiEntry("👏", "clap"),
            EmojiEntry("🙌", "raised_hands"),
            EmojiEntry("🙏", "pray"),
            EmojiEntry("💪", "muscle"),
            EmojiEntry("👀", "eyes"),
            EmojiEntry("🧠", "brain"),
            EmojiEntry("🤷", "shrug"),
            EmojiEntry("🤦", "facepalm"),
            EmojiEntry("❤️", "heart"),
            EmojiEntry("🧡", "orange_heart"),
            EmojiEntry("💛", "yellow_heart"),
            EmojiEntry("💚", "green_heart"),
            EmojiEntry("💙", "blue_heart"),
            EmojiEntry("💜", "purple_heart"),
            EmojiEntry("🖤", "black_heart"),
            EmojiEntry("💔", "broken_heart"),
            EmojiEntry("💕", "two_hearts"),
            EmojiEntry("🤙", "call_me_hand"),
            EmojiEntry("👇", "point_down"),
            EmojiEntry("👆", "point_up_2"),
            EmojiEntry("👈", "point_left"),
            EmojiEntry("👉", "point_right"),
            EmojiEntry("✋", "raised_hand"),
            EmojiEntry("🤚", "raised_back_of_hand"),
            EmojiEntry("👐", "open_hands"),
            EmojiEntry("🙇", "bow"),
            EmojiEntry("💁", "information_desk_person"),
            EmojiEntry("🙆", "ok_woman"),
            EmojiEntry("🙅", "no_good"),
            EmojiEntry("👶", "baby"),
            EmojiEntry("🧑", "adult"),
            EmojiEntry("👻", "ghost2"),
            EmojiEntry("💩", "poop"),
            EmojiEntry("💋", "kiss"),
            EmojiEntry("💯", "hundred"),
            EmojiEntry("👑", "crown"),
            EmojiEntry("💍", "ring"),
            EmojiEntry("👀", "eyes2"),
        ),
        "Animals" to listOf(
            EmojiEntry("🐶", "dog"),
            EmojiEntry("🐱", "cat"),
            EmojiEntry("🦊", "fox"),
            EmojiEntry("🐻", "bear"),
            EmojiEntry("🐼", "panda"),
            EmojiEntry("🦁", "lion"),
            EmojiEntry("🐸", "frog"),
            EmojiEntry("🐵", "monkey_face"),
            EmojiEntry("🦄", "unicorn"),
            EmojiEntry("🐝", "bee"),
            EmojiEntry("🦋", "butterfly"),
            EmojiEntry("🐙", "octopus"),
            EmojiEntry("🐢", "turtle"),
            EmojiEntry("🐍", "snake"),
            EmojiEntry("🦖", "t_rex"),
            EmojiEntry("🐬", "dolphin"),
            EmojiEntry("🦈", "shark"),
            EmojiEntry("🌸", "cherry_blossom"),
            EmojiEntry("🌹", "rose"),
            EmojiEntry("⭐", "star"),
            EmojiEntry("🐰", "rabbit"),
            EmojiEntry("🐨", "koala"),
            EmojiEntry("🐯", "tiger"),
            EmojiEntry("🐮", "cow"),
            EmojiEntry("🐷", "pig"),
            EmojiEntry("🐔", "chicken"),
            EmojiEntry("🐧", "penguin"),
            EmojiEntry("🐦", "bird"),
            EmojiEntry("🦅", "eagle"),
            EmojiEntry("🦉", "owl"),
            EmojiEntry("🐺", "wolf"),
            EmojiEntry("🐗", "boar"),
            EmojiEntry("🐴", "horse"),
            EmojiEntry("🦓", "zebra"),
            EmojiEntry("🦒", "giraffe"),
            EmojiEntry("🐘", "elephant"),
            EmojiEntry("🐳", "whale"),
            EmojiEntry("🐟", "fish"),
            EmojiEntry("🐊", "crocodile"),
            EmojiEntry("🐉", "dragon"),
            EmojiEntry("🌵", "cactus"),
            EmojiEntry("🌲", "evergreen_tree"),
            EmojiEntry("🌴", "palm_tree"),
            EmojiEntry("🍀", "four_leaf_clover"),
            EmojiEntry("🍁", "maple_leaf"),
            EmojiEntry("🌻", "sunflower"),
            EmojiEntry("🌎", "earth_americas"),
            EmojiEntry("🌙", "crescent_moon"),
            EmojiEntry("🌞", "sun_with_face"),
            EmojiEntry("⚡", "zap"),
        ),
        "Food" to listOf(
            EmojiEntry("🍎", "apple"),
            EmojiEntry("🍌", "banana"),
            EmojiEntry("🍓", "strawberry"),
            EmojiEntry("🍕", "pizza"),
            EmojiEntry("🍔", "hamburger"),
            EmojiEntry("🍟", "fries"),
            EmojiEntry("🌮", "taco"),
            EmojiEntry("🍣", "sushi"),
            EmojiEntry("🍜", "ramen"),
            EmojiEntry("🍩", "doughnut"),
            EmojiEntry("🍪", "cookie"),
            EmojiEntry("🎂", "birthday"),
            EmojiEntry("☕", "coffee"),
            EmojiEntry("🍺", "beer"),
            EmojiEntry("🍷", "wine_glass"),
            EmojiEntry("🍇", "grapes"),
            EmojiEntry("🍉", "watermelon"),
            EmojiEntry("🍊", "tangerine"),
            EmojiEntry("🍋", "lemon"),
            EmojiEntry("🍑", "peach"),
            EmojiEntry("🍒", "cherries"),
            EmojiEntry("🥑", "avocado"),
            EmojiEntry("🍅", "tomato"),
            EmojiEntry("🌽", "corn"),
            EmojiEntry("🥕", "carrot"),
            EmojiEntry("🥐", "croissant"),
            EmojiEntry("🍞", "bread"),
            EmojiEntry("🧀", "cheese"),
            EmojiEntry("🥓", "bacon"),
            EmojiEntry("🌭", "hotdog"),
            EmojiEntry("🌯", "burrito"),
            EmojiEntry("🥗", "salad"),
            EmojiEntry("🍝", "spaghetti"),
            EmojiEntry("🍦", "icecream"),
            EmojiEntry("🍰", "cake"),
            EmojiEntry("🍫", "chocolate_bar"),
            EmojiEntry("🍿", "popcorn"),
            EmojiEntry("🍯", "honey_pot"),
            EmojiEntry("🥤", "cup_with_straw"),
            EmojiEntry("🍵", "tea"),
            EmojiEntry("🥂", "champagne"),
            EmojiEntry("🍸", "cocktail"),
        ),
        "Travel" to listOf(
            EmojiEntry("🚗", "car"),
            EmojiEntry("✈️", "airplane"),
            EmojiEntry("🚀", "rocket"),
            EmojiEntry("🛸", "ufo"),
            EmojiEntry("⛵", "sailboat"),
            EmojiEntry("🏔️", "mountain_snow"),
            EmojiEntry("🌋", "volcano"),
            EmojiEntry("🌈", "rainbow"),
            EmojiEntry("☀️", "sunny"),
            EmojiEntry("❄️", "snowflake"),
            EmojiEntry("🚕", "taxi"),
            EmojiEntry("🚌", "bus"),
            EmojiEntry("🚓", "police_car"),
            EmojiEntry("🚑", "ambulance"),
            EmojiEntry("🚒", "fire_engine"),
            EmojiEntry("🚲", "bike"),
            EmojiEntry("🏍️", "motorcycle"),
            EmojiEntry("🚂", "train"),
            EmojiEntry("🚁", "helicopter"),
            EmojiEntry("🚢", "ship"),
            EmojiEntry("⚓", "anchor"),
            EmojiEntry("🗺️", "world_map"),
            EmojiEntry("🗽", "statue_of_liberty"),
            EmojiEntry("🗼", "tokyo_tower"),
            EmojiEntry("🏰", "castle"),
            EmojiEntry("🏠", "house"),
            EmojiEntry("🏢", "office"),
            EmojiEntry("⛺", "tent"),
            EmojiEntry("🌃", "night_with_stars"),
            EmojiEntry("🌅", "sunrise"),
            EmojiEntry("⛅", "partly_sunny"),
            EmojiEntry("🌧️", "rain_cloud"),
            EmojiEntry("⛈️", "thunder_cloud"),
            EmojiEntry("🌪️", "tornado"),
        ),
        "Objects" to listOf(
            EmojiEntry("📱", "iphone"),
            EmojiEntry("💻", "laptop"),
            EmojiEntry("💡", "bulb"),
            EmojiEntry("💰", "moneybag"),
            EmojiEntry("💎", "gem"),
            EmojiEntry("🔧", "wrench"),
            EmojiEntry("🔒", "lock"),
            EmojiEntry("📌", "pushpin"),
            EmojiEntry("📝", "memo"),
            EmojiEntry("📚", "books"),
            EmojiEntry("🔬", "microscope"),
            EmojiEntry("🧬", "dna"),
            EmojiEntry("🖥️", "desktop_computer"),
            EmojiEntry("⌨️", "keyboard"),
            EmojiEntry("🖱️", "mouse_three_button"),
            EmojiEntry("🖨️", "printer"),
            EmojiEntry("📷", "camera"),
            EmojiEntry("🎥", "movie_camera"),
            EmojiEntry("📺", "tv"),
            EmojiEntry("🎧", "headphones"),
            EmojiEntry("🎮", "video_game"),
            EmojiEntry("🕹️", "joystick"),
            EmojiEntry("⏰", "alarm_clock"),
            EmojiEntry("🔋", "battery"),
            EmojiEntry("🔌", "electric_plug"),
            EmojiEntry("🔦", "flashlight"),
            EmojiEntry("🔑", "key"),
            EmojiEntry("🔨", "hammer"),
            EmojiEntry("🪛", "screwdriver"),
            EmojiEntry("⚙️", "gear"),
            EmojiEntry("🧲", "magnet"),
            EmojiEntry("💉", "syringe"),
            EmojiEntry("💊", "pill"),
            EmojiEntry("🧪", "test_tube"),
            EmojiEntry("🔭", "telescope"),
            EmojiEntry("📡", "satellite_antenna"),
            EmojiEntry("✏️", "pencil2"),
            EmojiEntry("📎", "paperclip"),
            EmojiEntry("✂️", "scissors"),
            EmojiEntry("📦", "package"),
            EmojiEntry("📁", "folder"),
            EmojiEntry("🗑️", "wastebasket"),
        ),
        "Symbols" to listOf(
            EmojiEntry("✅", "check"),
            EmojiEntry("❌", "x"),
            EmojiEntry("❓", "question"),
            EmojiEntry("❗", "exclamation"),
            EmojiEntry("⚠️", "warning"),
            EmojiEntry("💯", "100"),
            EmojiEntry("🔥", "fire"),
            EmojiEntry("✨", "sparkles"),
            EmojiEntry("💥", "boom"),
            EmojiEntry("🎉", "tada"),
            EmojiEntry("🔔", "bell"),
            EmojiEntry("🔗", "link"),
            EmojiEntry("➕", "heavy_plus_sign"),
            EmojiEntry("➖", "heavy_minus_sign"),
            EmojiEntry("✖️", "heavy_multiplication_x"),
            EmojiEntry("➗", "heavy_division_sign"),
            EmojiEntry("♻️", "recycle"),
            EmojiEntry("🔄", "arrows_counterclockwise"),
            EmojiEntry("⬆️", "arrow_up"),
            EmojiEntry("⬇️", "arrow_down"),
            EmojiEntry("⬅️", "arrow_left"),
            EmojiEntry("➡️", "arrow_right"),
            EmojiEntry("▶️", "arrow_forward"),
            EmojiEntry("⏸️", "pause_button"),
            EmojiEntry("⏹️", "stop_button"),
            EmojiEntry("🆗", "ok"),
            EmojiEntry("🆕", "new"),
            EmojiEntry("🚫", "no_entry_sign"),
            EmojiEntry("⛔", "no_entry"),
            EmojiEntry("❤️‍🔥", "heart_on_fire"),
            EmojiEntry("⭐", "star2"),
            EmojiEntry("🌟", "star3"),
            EmojiEntry("⚡", "high_voltage"),
            EmojiEntry("☑️", "ballot_box_with_check"),
            EmojiEntry("🔘", "radio_button"),
            EmojiEntry("🔴", "red_circle"),
            EmojiEntry("🟢", "green_circle"),
            EmojiEntry("🟡", "yellow_circle"),
            EmojiEntry("🔵", "blue_circle"),
            EmojiEntry("🟣", "purple_circle"),
            EmojiEntry("⚫", "black_circle"),
            EmojiEntry("⚪", "white_circle"),
        ),
    )

    /**
     * Maps each short code to its character, including the extra names added in init. When a name
     * occurs more than once, the first occurrence in category order wins because it is filled with
     * `putIfAbsent`.
     */
    val byName: Map<String, String>

    // Every catalog entry in order (duplicates kept), followed by aliases not already named.
    private val nameIndex: List<Pair<String, String>>

    /**
     * Property initialisers and init blocks run in the order they are written, so `categories` is
     * already built here; moving this block above `categories` would make the loop read a field
     * that is not yet assigned.
     */
    init {
        // A `LinkedHashMap` keeps names in category order, so anyone iterating `byName` sees them
        // in table order, with the extra names at the end.
        val nameMap = LinkedHashMap<String, String>()
        // Holds (name, character) pairs; the name comes first so that `search` can match on
        // `it.first`.
        val index = ArrayList<Pair<String, String>>()
        // Walks categories in map order and entries in list order, so the index starts with the
        // first Smileys entry and ends with the last Symbols entry.
        for ((_, list) in categories) for (e in list) {
            // If a name repeats, the map keeps the first character seen and ignores later ones.
            nameMap.putIfAbsent(e.name, e.char)
            // Unlike the map, the index gets every entry with no duplicate check, so a repeated
            // name would show up twice in search results.
            index.add(e.name to e.char)
        }
        // some known aliases
        for ((alias, char) in listOf("+1" to "👍", "-1" to "👎", "tada" to "🎉", "heart2" to "❤️")) {
            // An extra name is added only when it is new. "tada" already exists among the Symbols
            // entries, so `putIfAbsent` returns that character and the name is skipped in both
            // structures. "+1", "-1" and "heart2" are new, so they get appended after all catalog
            // entries. For example, "+1" ends up mapping to the same character as thumbsup.
            if (nameMap.putIfAbsent(alias, char) == null) index.add(alias to char)
        }
        // The mutable builders are published through read-only `Map` and `List` types and are not
        // touched after this point.
        byName = nameMap
        nameIndex = index
    }

    /**
     * Returns at most `limit` entries, with prefix matches ranked before substring matches and
     * table order kept within each group. For example, "sun" yields sunglasses, sunflower,
     * sun_with_face, sunny and sunrise, then partly_sunny. A whitespace-only query is not empty,
     * and since no name contains a space it returns nothing.
     */
    fun search(query: String, limit: Int = 30): List<EmojiEntry> {
        // With no query, the first `limit` pairs of the index come back in table order, so the
        // default of 30 gives the start of the Smileys list. `take` throws
        // `IllegalArgumentException` for a negative limit and returns an empty list for zero. Each
        // pair is turned back into an `EmojiEntry` with the character first.
        if (query.isEmpty()) return nameIndex.take(limit).map { EmojiEntry(it.second, it.first) }
        // Kotlin's `lowercase()` is locale-independent, so "SUN" and "sun" match the same names no
        // matter what the device locale is. The names themselves are compared exactly as stored.
        val q = query.lowercase()
        // Collects every match from both passes before the limit is applied.
        val out = ArrayList<EmojiEntry>()
        // Prefix first, then contains
        nameIndex.asSequence().filter { it.first.startsWith(q) }.forEach { out.add(EmojiEntry(it.second, it.first)) }
        // The `!startsWith` check leaves out names the first pass already added, so no index entry
        // can be returned by both passes. Each pass scans the whole index, however small the limit
        // is.
        nameIndex.asSequence().filter { !it.first.startsWith(q) && it.first.contains(q) }.forEach { out.add(EmojiEntry(it.second, it.first)) }
        // Cutting only after both passes means prefix matches fill the result first. Substring
        // matches appear only if fewer than `limit` prefix matches were found.
        return out.take(limit)
    }
}
