/*
 * Builds the app's built-in landscapes and registers them with the shared landscape collection.
 * Each landscape is a text block in a relaxed JSON-like form, wrapped in a
 * NativeLandscapeDescription. In this form keys may be unquoted, most numbers are quoted strings,
 * and quoted values may span lines. load walks these descriptions in order and turns each into an
 * info object through createInfo. It then overrides the trial settings for two landscape ids and
 * puts each info into LandscapeInfoCollection. The only state here is the fixed description array,
 * which load reads but never changes.
 */
package yo.lib.mp.model.landscape

import rs.core.MpLogger

/**
 * As a Kotlin object this has one instance, created on first access, and DESCRIPTIONS is built at
 * that time. load can therefore run against the array without any setup call first.
 */
object NativeLandscapeInfos {
    private val DESCRIPTIONS: Array<NativeLandscapeDescription> = arrayOf(
        NativeLandscapeDescription(
            """{
    name:"Classic", 
    type:"plugin", 
    id:"com.yowindow.village",
    width:"960", 
    height:"960", 
    horizonLevel:"545",
    "overlayCopyrightBar": "true",
	portrait:{
		pivot:{
			x:"420",
			y:"720"
		},
		undisclosedSize: {
			width:"540",
			height:"0"
		}
	},
    landscape: {
        pivot:{
			x:"480",
			y:"720"
		},
        undisclosedSize: {
            width:"960",
            height:"0"
        }
    },
about:"(C) Example Studio
Art: Oleg Marin
Programming: Dmitri Sokol"
}"""
        ),NativeLandscapeDescription(
            """{
    name: "Town", 
    type: "plugin", 
    id: "com.yowindow.town",
    width: "1786", 
    height: "1200", 
    horizonLevel: "388",
    hudConflictLevel : "731",
    "overlayCopyrightBar": "true",
    about: "(C) Example Studio
Art: Irina Lebed, Oleg Marin, Boris Tal, Vera Orlik
Programming: Dmitri Sokol",
	portrait:{
		pivot:{
			x:"893",
			y:"748"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),NativeLandscapeDescription(
            """{
    name:"Village", 
    type:"plugin", 
    id:"com.yowindow.village2",
    width:"960", 
    height:"960", 
    horizonLevel:"650",
    yMaxPan:"350",
    yMinPan:"180",
    "overlayCopyrightBar": "true",
	portrait:{
		pivot:{
			x:"450",
			y:"750"
		},
		undisclosedSize: {
			width:"310",
			height:"0"
		}
	},
    landscape:{
		pivot: {
			x: "440",
			y:"750"
        },
        undisclosedSize: {
            width:"520",
            height:"0"
        }
    },
        "propertiesUi": [
            {
                "type": "checkBox",
                "id": "show_nav_graph",
                "label": "Navigation graph",
                "default": "false",
                "development": "true"
            },
            {
                "type": "checkBox",
                "id": "show_mood_indicator",
                "label": "Mood indicator",
                "default": "false",
                "development": "true"
            },
            {
                "type": "checkBox",
                "id": "show_foreground",
                "label": "Foreground",
                "default": "true",
                "development": "true"
            }
        ]
        ,
        "actions": {
            defaultCategoryId: "grandpa",
            categories: [
                {
                    "id": "grandpa",
                    "icon": "grandpa_head",
                    "buttons": [
                        "human_skin",
                        "@snow_angels",
                        "@sled_ride",
                        "@sled",
                        "figure_skate",
                        "pair_figure_skate",
                        "@ski",
                        "snowman",
                        "snowball",
                        "photo",
                        "patty_cake",
                        "workout",
                        "yoga",
                        "@pullups",
                        "fish",
                        "tree",
                        "mushroom",
                        "@ufo_grandpa",
                        "@cup",
                        "book",
                        "mona",
                        "pig_chase",
                        "swim",
                        "duck",
                        "sunbathe",
                        "@balalayka",
                        "guitar",
                        "artist",
                        "bench",
                        "tamburin",
                        "bucket",
                        "spade",
                        "scythe",
                        "axe",
                        "grandpa"
                    ]
                },
                {
                    "id": "grandma",
                    "icon": "grandma_head",
                    "buttons": [
                        "human_skin",
                        "@snow_angels",
                        "snowball",
                        "@ski",
                        "figure_skate",
                        "pair_figure_skate",
                        "swings",
                        "photo",
                        "mona",
                        "clew",
                        "@patty_cake",
                        "grandma_yoga",
                        "milk",
                        "@grandma_cat_play",
                        "grandma"
                    ]
                },
                {
                    "id": "animal",
                    "buttons": [
                        "bunny",
                        "pig_ski",
                        "pig_chase",

                        "cat",
                        "cat_under_snow",
                        "@cat_fight",
                        "cat_roof",
                        "@grandma_cat_play",
                        "cat_boots",
                        "@ufo_cat",
    
                        "dog",
                        "dog_under_snow",
                        "bone",
                        "dog_play",
                        "@sugar",
                        "@sausage",
                        "@ufo_dog",
            
                        "cow",
                        "cow_figure_skate",
                        "milk",
                        "@ufo_cow",
    
                        "horse",
                        "horse_run",
                        "cart",
            
                        "mouse",
    
                        "crow",
                        "pigeon",
                        "sparrow",
    
                        "stork",
                        "@stork_baby",
                        "@butterfly",
                        "@firefly",
                        "@bug",
                        "dragonfly"
                    ]
                },
                {
                    "id": "main",
                    "buttons": [
                        "moroz",
                        "santa",
                        "tractor",
            
                        "@ufo_flight",
                        "@ufo_alien",

                        "@baba_yaga",
                        "@witch",
                        "@gorynych",
                        "@dragon"
                    ]
                },
                {
                    "id": "test",
                    "buttons": [
                        "#1",
                        "#2",
                        "#test_grandpa",
                        "#test_grandma",
                        "#test_dog",
                        "#test_cat",
                        "#test_horse",
                        "#test_cow",
                        "#test_pig",
                        "#kite"
                    ]
                }
            ]
        },

about:"(C) Example Studio
Art: Oleg Marin, Vera Orlik
Programming: Dmitri Sokol"
}"""
        ),NativeLandscapeDescription(
            """{
    name: "Americana", 
    type: "plugin", 
    id: "com.yowindow.americana",
    width: "1800", 
    height: "1200", 
    horizonLevel: "315",
    hudConflictLevel : "740",
    "overlayCopyrightBar": "true",
    about: "(C) Example Studio
Art: Art: Nina Kovac, Lev K. Roz
Programming: Dmitri Sokol",
	portrait:{
		pivot:{
			x:"900",
			y:"700"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),NativeLandscapeDescription(
            """{
    name: "Station", 
    type: "plugin", 
    id: "com.yowindow.station",
    width: "1800", 
    height: "1200", 
    horizonLevel: "370",
    hudConflictLevel : "740",
    "overlayCopyrightBar": "true",
    about: "(C) Example Studio
Art: Nina Kovac, Lev K. Roz
Programming: Dmitri Sokol",
	portrait:{
		pivot:{
			x:"900",
			y:"700"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),NativeLandscapeDescription(
            """{
                name: "Valley", 
                type: "plugin", 
                id: "com.yowindow.valley",
   width: "1280", 
   height: "960", 
   horizonLevel: "310",
   "overlayCopyrightBar": "true",
   about: "(C) Example Studio
Art: Oleg Marin, Igor Belov
Programming: Dmitri Sokol",
	portrait:{
		pivot:{
			x:"570",
			y:"520"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),NativeLandscapeDescription(
            """{name: "Seaside", type: "plugin", id: "com.yowindow.seaside",
    width: "1280", 
    height: "960", 
    horizonLevel: "275",
    "overlayCopyrightBar": "true",
    about: "(C) Example Studio
Art: Igor Belov, Oleg Marin
Programming: Dmitri Sokol",
	portrait:{
		pivot:{
			x:"640",
			y:"520"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),NativeLandscapeDescription(
            """{
        name: "Airport", 
        type: "plugin", 
        id: "com.yowindow.airport",
        width: "1600", 
        height: "960", 
        horizonLevel: "350",
        "overlayCopyrightBar": "true",
        about: "(C) Example Studio
Art: Irina Lebed, Oleg Marin
Programming: Dmitri Sokol",
	portrait:{
		pivot:{
			x:"800",
			y:"520"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),NativeLandscapeDescription(
            """{name: "Pagoda", type: "plugin", id: "com.yowindow.oriental",
   width: "1280", 
   height: "1400", 
   horizonLevel: "795",
   "overlayCopyrightBar": "true",
   about: "(C) Example Studio
Art: Irina Lebed, Oleg Marin
Programming: Dmitri Sokol",
	portrait:{
		pivot:{
			x:"680",
			y:"960"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),NativeLandscapeDescription(
            """
{
    name:"Ocean", 
    type:"plugin", 
    id:"com.yowindow.ocean",
    width:"960", 
    height:"200", 
    horizonLevel:"0",
    yMaxPan:"150",
    "overlayCopyrightBar": "true",
    about:"(C) Example Studio",
	portrait:{
		pivot:{
			x:"480",
			y:"178"
		},
		undisclosedSize: {
			width:"400",
			height:"0"
		}
	},
	landscape:{
		pivot:{
			x:"480",
			y:"178"
		},
		undisclosedSize: {
			width:"960",
			height:"0"
		}
	},
    "water": {
        "type": "ocean",
        "horizonLevel": 0,
        "cameraAltitudeMeters": 10,
        "cameraFieldOfViewDegrees": 70,
        "reflectionShift": 0.0,
        "oceanFlowDirectionDegrees" : 0,
        "color":"#0d6ea6"
    },
    "propertiesUi": [
        {
            "type": "checkBox",
            "id": "fishAndShips",
            "label": "Fish and ships",
            "default": "true"
        },
        {
            "type": "checkBox",
            "id": "sand",
            "label": "Sand",
            "default": "true"
        }
        ,
        {
            "type": "checkBox",
            "id": "ice",
            "label": "Ice",
            "default": "false"
        }
    ],
    "surpriseMenuUi": [
        {
            "id": "titanic",
            "label": "Titanic",
            "emoji": "${"\ud83d\udef3"}"
        },
        {
            "id": "yellowSubmarine",
            "label": "Yellow submarine",
            "emoji": "${"\ud83c\udf3c"}"
        }
    ]
    
}"""
        ),NativeLandscapeDescription(
            """{name: "Sky", type: "plugin", id: "com.yowindow.sky",
        width: "1280", height: "1280",
       "overlayCopyrightBar": "true",
   about: "(C) Example Studio
Art: Oleg Marin
Programming: Dmitri Sokol"
}"""
        ))

    /**
     * As a const val this is inlined at compile time into any code that reads it. The path is
     * relative, with no leading or trailing slash, so callers must add separators themselves when
     * joining it with other segments.
     */
    const val ASSETS_SHARE_PATH = "landscape/share"

    /**
     * Builds and registers one info per description on every call, with no guard against being run
     * twice. Whether a second call replaces or adds entries is decided by
     * LandscapeInfoCollection.put, not here.
     */
    fun load() {
        // Iterates in array order, so the collection receives the landscapes in the order they are
        // declared above, from Classic to Sky.
        for (description in DESCRIPTIONS) {
            // Each description yields its own info object, and the overrides below are applied to
            // that object before it is registered.
            val info = description.createInfo()
            // Matches on the id inside the description text, not on the display name. If the id in
            // the Station block changes, this override silently stops applying. String == in
            // Kotlin compares content, so the literal on the left behaves the same as on the
            // right.
            if ("com.yowindow.station" == info.id) {
                // Replaces whatever trial day count createInfo produced for this landscape with 7.
                // Landscapes not matched here keep the value createInfo gives them.
                info.trialDaysCounter = 7
                // Clears the rewarded-trial flag for this landscape. It is set together with the
                // day count above, so both values change as a pair.
                info.rewardedTrial = false
            }
            // Applies the same two overrides to the Ocean landscape as to Station. The two blocks
            // are separate copies, so changing the trial policy for both landscapes means editing
            // both.
            if ("com.yowindow.ocean" == info.id) {
                // Gives Ocean the same 7-day trial count as Station.
                info.trialDaysCounter = 7
                // Clears the rewarded-trial flag for Ocean, matching the Station block.
                info.rewardedTrial = false
            }
            if (info.id == "com.yowindow.village2") {
                MpLogger.rd
            }
            // Registration comes last, so the object handed to the collection already carries any
            // trial overrides. If this moved above the id checks, the collection would receive the
            // info before it was adjusted.
            LandscapeInfoCollection.put(info)
        }
    }
}
