/*
 * Maps string icon names to Material ImageVectors and provides a searchable dialog for picking one
 * of those names. One ordered list of name and vector pairs feeds both paths. Lookup scans it
 * ignoring case and falls back to a generic icon on no match. The picker reads a copy with
 * repeated names removed. The dialog's only local state is the search text. The chosen name leaves
 * through onSelect, and the highlighted cell comes from the currentIcon argument, so the caller
 * holds the selected value and decides when the dialog closes.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Accessible
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.AllInclusive
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Attachment
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.BackHand
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.Bed
import androidx.compose.material.icons.filled.Blender
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BreakfastDining
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CallMerge
import androidx.compose.material.icons.filled.CallSplit
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Cookie
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Dining
import androidx.compose.material.icons.filled.DirectionsBike
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.DoorFront
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Egg
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.EmojiNature
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Factory
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.FormatPaint
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Grain
import androidx.compose.material.icons.filled.Grass
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Healing
import androidx.compose.material.icons.filled.HeartBroken
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material.icons.filled.HourglassBottom
import androidx.compose.material.icons.filled.Icecream
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Iron
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Laptop
import androidx.compose.material.icons.filled.Light
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.LocalConvenienceStore
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.LocalFlorist
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.LocalLaundryService
import androidx.compose.material.icons.filled.LocalParking
import androidx.compose.material.icons.filled.LocalPizza
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.LocalTaxi
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.LunchDining
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Mouse
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Park
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Piano
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.material.icons.filled.Power
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.RamenDining
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.RiceBowl
import androidx.compose.material.icons.filled.RingVolume
import androidx.compose.material.icons.filled.Rocket
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.Scale
import androidx.compose.material.icons.filled.Scanner
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.SetMeal
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.ShoppingBasket
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.SoupKitchen
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material.icons.filled.SportsBar
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.SportsVolleyball
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.Tablet
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material.icons.filled.TheaterComedy
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Train
import androidx.compose.material.icons.filled.TrendingDown
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.Umbrella
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material.icons.filled.Vaccines
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Warehouse
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.filled.WbTwilight
import androidx.compose.material.icons.filled.Weekend
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material.icons.filled.WineBar
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * Pairs a string key with the vector drawn for it. Many entries share one vector (Storage backs
 * Server, Database and HardDrive), so the name, not the icon, identifies an entry. The picker uses
 * the name as the grid item key, the label, the content description and the value passed to
 * onSelect. As a data class, two entries are equal only when both name and icon match.
 */
data class IconEntry(val name: String, val icon: ImageVector)

/**
 * Ordered registry read by both lookup and the picker. Order matters because lucideIconFromName
 * returns the first name that matches ignoring case, and the distinct copy keeps the first entry
 * for each exact name. If a name were repeated, moving entries could change which vector it
 * resolves to. The category comments only group lines, and no code reads them. Adding an entry
 * makes it both resolvable and shown in the picker. Many names share a vector: Dog, Cat, PawPrint,
 * Bone, Turtle, Rat and Rabbit all draw Pets.
 */
val LUCIDE_ICON_REGISTRY: List<IconEntry> = listOf(
    // Navegación / UI core
    IconEntry("LayoutGrid", Icons.Default.Dashboard),
    IconEntry("Settings", Icons.Default.Settings),
    IconEntry("Search", Icons.Default.Search),
    IconEntry("Plus", Icons.Default.Add),
    IconEntry("Minus", Icons.Default.Remove),
    IconEntry("Check", Icons.Default.Check),
    IconEntry("X", Icons.Default.Close),
    IconEntry("ChevronDown", Icons.Default.KeyboardArrowDown),
    IconEntry("ChevronUp", Icons.Default.KeyboardArrowUp),
    IconEntry("ChevronLeft", Icons.Default.KeyboardArrowLeft),
    IconEntry("ChevronRight", Icons.Default.KeyboardArrowRight),
    IconEntry("ArrowLeft", Icons.Default.ArrowBack),
    IconEntry("ArrowRight", Icons.Default.ArrowForward),
    IconEntry("MoreHorizontal", Icons.Default.MoreHoriz),
    IconEntry("MoreVertical", Icons.Default.MoreVert),
    IconEntry("Filter", Icons.Default.FilterList),
    IconEntry("Sort", Icons.Default.Sort),
    IconEntry("RefreshCw", Icons.Default.Refresh),
    IconEntry("ExternalLink", Icons.Default.OpenInNew),
    IconEntry("Eye", Icons.Default.Visibility),
    IconEntry("EyeOff", Icons.Default.VisibilityOff),
    IconEntry("Lock", Icons.Default.Lock),
    IconEntry("Unlock", Icons.Default.LockOpen),
    IconEntry("Bell", Icons.Default.Notifications),
    IconEntry("BellOff", Icons.Default.NotificationsOff),
    IconEntry("Bookmark", Icons.Default.Bookmark),
    IconEntry("Star", Icons.Default.Star),
    IconEntry("Heart", Icons.Default.Favorite),
    IconEntry("HeartOff", Icons.Default.HeartBroken),
    IconEntry("Share", Icons.Default.Share),
    IconEntry("Link", Icons.Default.Link),
    IconEntry("Copy", Icons.Default.ContentCopy),
    IconEntry("Clipboard", Icons.Default.ContentPaste),
    IconEntry("Trash", Icons.Default.Delete),
    IconEntry("Edit", Icons.Default.Edit),
    IconEntry("Save", Icons.Default.Save),
    IconEntry("Download", Icons.Default.Download),
    IconEntry("Upload", Icons.Default.Upload),
    IconEntry("Cloud", Icons.Default.Cloud),
    IconEntry("CloudOff", Icons.Default.CloudOff),
    IconEntry("Wifi", Icons.Default.Wifi),
    IconEntry("WifiOff", Icons.Default.WifiOff),
    IconEntry("Bluetooth", Icons.Default.Bluetooth),
    IconEntry("Globe", Icons.Default.Language),
    IconEntry("Map", Icons.Default.Map),
    IconEntry("MapPin", Icons.Default.LocationOn),
    IconEntry("Navigation", Icons.Default.Navigation),
    IconEntry("Compass", Icons.Default.Explore),

    // Retail / Comercio
    IconEntry("Store", Icons.Default.Store),
    IconEntry("ShoppingCart", Icons.Default.ShoppingCart),
    IconEntry("ShoppingBag", Icons.Default.ShoppingBag),
    IconEntry("ShoppingBasket", Icons.Default.ShoppingBasket),
    IconEntry("CreditCard", Icons.Default.CreditCard),
    IconEntry("DollarSign", Icons.Default.AttachMoney),
    IconEntry("Receipt", Icons.Default.Receipt),
    IconEntry("Percent", Icons.Default.Percent),
    IconEntry("Tag", Icons.Default.Tag),
    IconEntry("Tags", Icons.Default.Label),
    IconEntry("Barcode", Icons.Default.QrCode),
    IconEntry("Truck", Icons.Default.LocalShipping),
    IconEntry("Package", Icons.Default.Inventory),
    IconEntry("PackageOpen", Icons.Default.Unarchive),
    IconEntry("Warehouse", Icons.Default.Warehouse),
    IconEntry("Scale", Icons.Default.Scale),
    IconEntry("TrendingUp", Icons.Default.TrendingUp),
    IconEntry("TrendingDown", Icons.Default.TrendingDown),
    IconEntry("BarChart", Icons.Default.BarChart),
    IconEntry("PieChart", Icons.Default.PieChart),
    IconEntry("LineChart", Icons.Default.ShowChart),
    IconEntry("Activity", Icons.Default.Timeline),

    // Gastronomía
    IconEntry("Coffee", Icons.Default.Coffee),
    IconEntry("Wine", Icons.Default.WineBar),
    IconEntry("Beer", Icons.Default.SportsBar),
    IconEntry("UtensilsCrossed", Icons.Default.Restaurant),
    IconEntry("Utensils", Icons.Default.Dining),
    IconEntry("ChefHat", Icons.Default.SetMeal),
    IconEntry("Cake", Icons.Default.Cake),
    IconEntry("Cookie", Icons.Default.Cookie),
    IconEntry("IceCream", Icons.Default.Icecream),
    IconEntry("IceCreamCone", Icons.Default.Icecream),
    IconEntry("Cherry", Icons.Default.Eco),
    IconEntry("Croissant", Icons.Default.BreakfastDining),
    IconEntry("Egg", Icons.Default.Egg),
    IconEntry("Fish", Icons.Default.SetMeal),
    IconEntry("Beef", Icons.Default.LunchDining),
    IconEntry("Drumstick", Icons.Default.LunchDining),
    IconEntry("Soup", Icons.Default.SoupKitchen),
    IconEntry("Salad", Icons.Default.Grass),
    IconEntry("Pizza", Icons.Default.LocalPizza),
    IconEntry("Hamburger", Icons.Default.LunchDining),
    IconEntry("Hotdog", Icons.Default.Fastfood),
    IconEntry("BowlFood", Icons.Default.RamenDining),
    IconEntry("Rice", Icons.Default.RiceBowl),
    IconEntry("Noodles", Icons.Default.RamenDining),
    IconEntry("Sunrise", Icons.Default.WbSunny),
    IconEntry("Sunset", Icons.Default.WbTwilight),
    IconEntry("Flame", Icons.Default.LocalFireDepartment),
    IconEntry("Droplets", Icons.Default.WaterDrop),
    IconEntry("Milk", Icons.Default.Blender),
    IconEntry("CupSoda", Icons.Default.LocalCafe),
    IconEntry("Popcorn", Icons.Default.LocalConvenienceStore),
    IconEntry("Sandwich", Icons.Default.LunchDining),
    IconEntry("HeartPulse", Icons.Default.Favorite),

    // Limpieza
    IconEntry("Sparkles", Icons.Default.AutoAwesome),
    IconEntry("Broom", Icons.Default.CleaningServices),
    IconEntry("Spray", Icons.Default.CleaningServices),
    IconEntry("Bucket", Icons.Default.CleaningServices),
    IconEntry("Sponge", Icons.Default.CleaningServices),
    IconEntry("WashingMachine", Icons.Default.LocalLaundryService),
    IconEntry("Iron", Icons.Default.Iron),

    // Hogar
    IconEntry("Home", Icons.Default.Home),
    IconEntry("Building", Icons.Default.Business),
    IconEntry("Building2", Icons.Default.Business),
    IconEntry("Hotel", Icons.Default.Hotel),
    IconEntry("Door", Icons.Default.DoorFront),
    IconEntry("Bed", Icons.Default.Bed),
    IconEntry("Sofa", Icons.Default.Weekend),
    IconEntry("Lamp", Icons.Default.Light),
    IconEntry("Fan", Icons.Default.Air),
    IconEntry("AcUnit", Icons.Default.AcUnit),
    IconEntry("Thermometer", Icons.Default.Thermostat),
    IconEntry("Plug", Icons.Default.Power),
    IconEntry("Lightbulb", Icons.Default.Lightbulb),

    // Personas
    IconEntry("User", Icons.Default.Person),
    IconEntry("Users", Icons.Default.People),
    IconEntry("UserPlus", Icons.Default.PersonAdd),
    IconEntry("UserCheck", Icons.Default.PersonSearch),
    IconEntry("Baby", Icons.Default.ChildCare),
    IconEntry("Accessibility", Icons.Default.Accessible),
    IconEntry("Hand", Icons.Default.BackHand),
    IconEntry("Fingerprint", Icons.Default.Fingerprint),

    // Mascotas / Naturaleza
    IconEntry("Dog", Icons.Default.Pets),
    IconEntry("Cat", Icons.Default.Pets),
    IconEntry("Bird", Icons.Default.EmojiNature),
    IconEntry("FishIcon", Icons.Default.SetMeal),
    IconEntry("Bug", Icons.Default.BugReport),
    IconEntry("PawPrint", Icons.Default.Pets),
    IconEntry("Sun", Icons.Default.WbSunny),
    IconEntry("Moon", Icons.Default.DarkMode),
    IconEntry("Rain", Icons.Default.Grain),
    IconEntry("Snowflake", Icons.Default.AcUnit),
    IconEntry("Wind", Icons.Default.Air),
    IconEntry("Droplet", Icons.Default.WaterDrop),
    IconEntry("Leaf", Icons.Default.Eco),
    IconEntry("Tree", Icons.Default.Park),
    IconEntry("Flower", Icons.Default.LocalFlorist),
    IconEntry("Mountain", Icons.Default.Terrain),
    IconEntry("Umbrella", Icons.Default.Umbrella),

    // Tecnología / Electrónica
    IconEntry("Smartphone", Icons.Default.Smartphone),
    IconEntry("Laptop", Icons.Default.Laptop),
    IconEntry("Monitor", Icons.Default.DesktopWindows),
    IconEntry("Tablet", Icons.Default.Tablet),
    IconEntry("Camera", Icons.Default.CameraAlt),
    IconEntry("Printer", Icons.Default.Print),
    IconEntry("Scanner", Icons.Default.Scanner),
    IconEntry("Keyboard", Icons.Default.Keyboard),
    IconEntry("Mouse", Icons.Default.Mouse),
    IconEntry("Headphones", Icons.Default.Headphones),
    IconEntry("Mic", Icons.Default.Mic),
    IconEntry("Speaker", Icons.Default.Speaker),
    IconEntry("Tv", Icons.Default.Tv),
    IconEntry("Gamepad", Icons.Default.SportsEsports),
    IconEntry("Battery", Icons.Default.BatteryFull),
    IconEntry("BatteryLow", Icons.Default.BatteryAlert),
    IconEntry("Cable", Icons.Default.Cable),
    IconEntry("Router", Icons.Default.Router),
    IconEntry("Server", Icons.Default.Storage),
    IconEntry("Database", Icons.Default.Storage),
    IconEntry("HardDrive", Icons.Default.Storage),
    IconEntry("Usb", Icons.Default.Usb),

    // Archivos / Documentos
    IconEntry("File", Icons.Default.InsertDriveFile),
    IconEntry("FileText", Icons.Default.Article),
    IconEntry("Folder", Icons.Default.Folder),
    IconEntry("FolderOpen", Icons.Default.FolderOpen),
    IconEntry("Image", Icons.Default.Image),
    IconEntry("Film", Icons.Default.Movie),
    IconEntry("Music", Icons.Default.MusicNote),
    IconEntry("Book", Icons.Default.MenuBook),
    IconEntry("BookOpen", Icons.Default.AutoStories),
    IconEntry("Newspaper", Icons.Default.Newspaper),
    IconEntry("Paperclip", Icons.Default.Attachment),
    IconEntry("Scissors", Icons.Default.ContentCut),
    IconEntry("Pen", Icons.Default.Draw),
    IconEntry("Palette", Icons.Default.Palette),

    // Comunicación
    IconEntry("Mail", Icons.Default.Email),
    IconEntry("MessageCircle", Icons.Default.Chat),
    IconEntry("MessageSquare", Icons.Default.Forum),
    IconEntry("Phone", Icons.Default.Phone),
    IconEntry("Video", Icons.Default.Videocam),
    IconEntry("Send", Icons.Default.Send),
    IconEntry("Inbox", Icons.Default.Inbox),
    IconEntry("Archive", Icons.Default.Archive),

    // Salud
    IconEntry("Hospital", Icons.Default.LocalHospital),
    IconEntry("Pill", Icons.Default.Medication),
    IconEntry("Stethoscope", Icons.Default.MedicalServices),
    IconEntry("ThermometerHealth", Icons.Default.Thermostat),
    IconEntry("Syringe", Icons.Default.Vaccines),
    IconEntry("Bandage", Icons.Default.Healing),
    IconEntry("Dumbbell", Icons.Default.FitnessCenter),
    IconEntry("Yoga", Icons.Default.SelfImprovement),

    // Transporte / Logística
    IconEntry("Car", Icons.Default.DirectionsCar),
    IconEntry("Bus", Icons.Default.DirectionsBus),
    IconEntry("Train", Icons.Default.Train),
    IconEntry("Plane", Icons.Default.Flight),
    IconEntry("Bike", Icons.Default.DirectionsBike),
    IconEntry("Walk", Icons.Default.DirectionsWalk),
    IconEntry("Boat", Icons.Default.DirectionsBoat),
    IconEntry("Fuel", Icons.Default.LocalGasStation),
    IconEntry("Parking", Icons.Default.LocalParking),
    IconEntry("Taxi", Icons.Default.LocalTaxi),

    // Educación / Trabajo
    IconEntry("GraduationCap", Icons.Default.School),
    IconEntry("Briefcase", Icons.Default.Work),
    IconEntry("Award", Icons.Default.EmojiEvents),
    IconEntry("Trophy", Icons.Default.EmojiEvents),
    IconEntry("Medal", Icons.Default.MilitaryTech),
    IconEntry("Target", Icons.Default.GpsFixed),
    IconEntry("Flag", Icons.Default.Flag),
    IconEntry("ClipboardList", Icons.Default.Assignment),
    IconEntry("Calendar", Icons.Default.CalendarMonth),
    IconEntry("Clock", Icons.Default.AccessTime),
    IconEntry("Timer", Icons.Default.Timer),
    IconEntry("Hourglass", Icons.Default.HourglassBottom),
    IconEntry("Alarm", Icons.Default.Alarm),

    // Celebración / Regalo
    IconEntry("Gift", Icons.Default.CardGiftcard),
    IconEntry("Balloon", Icons.Default.Celebration),
    IconEntry("PartyPopper", Icons.Default.Celebration),
    IconEntry("Confetti", Icons.Default.Celebration),
    IconEntry("Crown", Icons.Default.EmojiEvents),
    IconEntry("Diamond", Icons.Default.Diamond),
    IconEntry("Gem", Icons.Default.Diamond),
    IconEntry("Ring", Icons.Default.RingVolume),
    IconEntry("Puzzle", Icons.Default.Extension),
    IconEntry("Key", Icons.Default.Key),
    IconEntry("Shield", Icons.Default.Security),
    IconEntry("ShieldCheck", Icons.Default.VerifiedUser),
    IconEntry("AlertTriangle", Icons.Default.Warning),
    IconEntry("Info", Icons.Default.Info),
    IconEntry("HelpCircle", Icons.Default.Help),

    // Energía / Fuego
    IconEntry("Zap", Icons.Default.FlashOn),
    IconEntry("Bolt", Icons.Default.ElectricBolt),
    IconEntry("Fire", Icons.Default.LocalFireDepartment),
    IconEntry("Rocket", Icons.Default.Rocket),
    IconEntry("Magic", Icons.Default.AutoFixHigh),
    IconEntry("Wand", Icons.Default.AutoFixHigh),

    // Diseño / Construcción
    IconEntry("Brush", Icons.Default.Brush),
    IconEntry("Paintbrush", Icons.Default.FormatPaint),
    IconEntry("Ruler", Icons.Default.Straighten),
    IconEntry("Tool", Icons.Default.Build),
    IconEntry("Wrench", Icons.Default.Build),
    IconEntry("Hammer", Icons.Default.Handyman),
    IconEntry("Screwdriver", Icons.Default.Handyman),
    IconEntry("Gear", Icons.Default.Settings),
    IconEntry("Cog", Icons.Default.Settings),

    // Miscelánea
    IconEntry("Ellipsis", Icons.Default.MoreHoriz),
    IconEntry("Infinite", Icons.Default.AllInclusive),
    IconEntry("Hash", Icons.Default.Tag),
    IconEntry("AtSign", Icons.Default.AlternateEmail),
    IconEntry("PaperPlane", Icons.Default.Send),
    IconEntry("Terminal", Icons.Default.Code),
    IconEntry("Code", Icons.Default.Code),
    IconEntry("Branch", Icons.Default.AccountTree),
    IconEntry("Git", Icons.Default.AccountTree),
    IconEntry("Merge", Icons.Default.CallMerge),
    IconEntry("PullRequest", Icons.Default.CallSplit),

    IconEntry("Apple", Icons.Default.Eco),
    IconEntry("Banana", Icons.Default.Eco),
    IconEntry("Bone", Icons.Default.Pets),
    IconEntry("Brain", Icons.Default.Psychology),
    IconEntry("Carrot", Icons.Default.Eco),
    IconEntry("Citrus", Icons.Default.Eco),
    IconEntry("Clover", Icons.Default.Eco),
    IconEntry("CookingPot", Icons.Default.SoupKitchen),
    IconEntry("Donut", Icons.Default.Cake),
    IconEntry("Grape", Icons.Default.Eco),
    IconEntry("Guitar", Icons.Default.MusicNote),
    IconEntry("Heater", Icons.Default.Thermostat),
    IconEntry("IceCreamBowl", Icons.Default.Icecream),
    IconEntry("Martini", Icons.Default.WineBar),
    IconEntry("Megaphone", Icons.Default.Campaign),
    IconEntry("Nut", Icons.Default.Eco),
    IconEntry("PaintBucket", Icons.Default.FormatPaint),
    IconEntry("PiggyBank", Icons.Default.Savings),
    IconEntry("Podcast", Icons.Default.Headphones),
    IconEntry("Ribbon", Icons.Default.CardGiftcard),
    IconEntry("ScanLine", Icons.Default.QrCode),
    IconEntry("Ship", Icons.Default.DirectionsBoat),
    IconEntry("Shirt", Icons.Default.Checkroom),
    IconEntry("Shrimp", Icons.Default.SetMeal),
    IconEntry("Ticket", Icons.Default.ConfirmationNumber),
    IconEntry("TreeDeciduous", Icons.Default.Park),
    IconEntry("TreePalm", Icons.Default.Park),
    IconEntry("Turtle", Icons.Default.Pets),
    IconEntry("Wheat", Icons.Default.Eco),
    IconEntry("Waves", Icons.Default.WaterDrop),
    IconEntry("Wallet", Icons.Default.AccountBalanceWallet),
    IconEntry("Watch", Icons.Default.Schedule),
    IconEntry("Volleyball", Icons.Default.SportsVolleyball),
    IconEntry("HandMetal", Icons.Default.ThumbUp),
    IconEntry("Ghost", Icons.Default.AutoFixHigh),
    IconEntry("Drama", Icons.Default.TheaterComedy),
    IconEntry("Factory", Icons.Default.Factory),
    IconEntry("Footprints", Icons.Default.DirectionsWalk),
    IconEntry("Gamepad2", Icons.Default.SportsEsports),
    IconEntry("Origami", Icons.Default.AutoAwesome),
    IconEntry("Pencil", Icons.Default.Edit),
    IconEntry("Piano", Icons.Default.Piano),
    IconEntry("Drum", Icons.Default.MusicNote),
    IconEntry("Rat", Icons.Default.Pets),
    IconEntry("Rabbit", Icons.Default.Pets),
    IconEntry("Flower2", Icons.Default.LocalFlorist),
    IconEntry("Landmark", Icons.Default.AccountBalance),
    IconEntry("Joystick", Icons.Default.SportsEsports),
    IconEntry("PcCase", Icons.Default.DesktopWindows),
    IconEntry("Clapperboard", Icons.Default.Movie),
)

/**
 * Removes entries whose exact, case-sensitive name already appeared, keeping the first and
 * preserving order. The picker depends on this because it keys grid items by name, and a lazy grid
 * rejects duplicate keys. Top-level properties in one file initialize in textual order, so
 * LUCIDE_ICON_REGISTRY is already built when this runs. Names differing only in case would both
 * survive here, since distinctBy compares strings exactly.
 */
val LUCIDE_ICON_REGISTRY_DISTINCT: List<IconEntry> = LUCIDE_ICON_REGISTRY.distinctBy { it.name }

/**
 * Resolves a name by a linear scan for the first entry whose name equals the argument ignoring
 * case. With no match it returns Icons.Default.Category, so it never returns null and the result
 * can be drawn directly. Matching is whole-name, not substring: "server" finds Server and yields
 * Storage, while "Serv" or "Sparkle" match nothing and give Category. Scanning the full registry
 * gives the same answer as scanning the distinct copy, because the first match ignoring case is
 * always the first of its exact name and so is kept there.
 */
fun lucideIconFromName(name: String): ImageVector =
    LUCIDE_ICON_REGISTRY.firstOrNull { it.name.equals(name, ignoreCase = true) }?.icon
        ?: Icons.Default.Category

/**
 * Modal picker that shows every distinct registry name in a grid, narrows the list by substring
 * search, and reports a tapped name through onSelect. currentIcon only decides which cell is
 * highlighted, compared ignoring case, so a stored "server" still highlights Server. The dialog
 * does not close itself after a selection: onSelect fires, and hiding the dialog and storing the
 * value are left to the caller. onDismiss is wired to both the dialog's own dismiss request and
 * the header close button.
 */
@Composable
fun LucideIconPickerDialog(
    currentIcon: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember keeps the query across recompositions but not after the dialog leaves composition,
    // so reopening the picker starts with an empty query and the full list.
    var search by remember { mutableStateOf("") }
    // Keyed on search, so the list is filtered again only when the text changes. Each keystroke
    // costs one pass over the distinct list, and other recompositions, such as a new currentIcon,
    // reuse the previous result.
    val filtered = remember(search) {
        // Blank text, empty or only whitespace, shows the whole distinct list. Otherwise the raw
        // text, spaces included, must appear somewhere in the name ignoring case. For example,
        // "sun" keeps Sun, Sunrise and Sunset, while " sun" with a leading space keeps nothing,
        // because no registry name contains a space.
        if (search.isBlank()) LUCIDE_ICON_REGISTRY_DISTINCT
        else LUCIDE_ICON_REGISTRY_DISTINCT.filter { it.name.contains(search, ignoreCase = true) }
    }
    // The content is hosted in a separate dialog window. onDismissRequest forwards straight to
    // onDismiss, so the back gesture or a tap outside ends the picker without ever calling
    // onSelect.
    Dialog(onDismissRequest = onDismiss) {
        // The card takes 92% of the width and 82% of the height the dialog allows. The bounded
        // height matters because the grid below uses weight(1f) to fill what the header leaves,
        // which needs a finite height to divide.
        Surface(shape = RoundedCornerShape(16.dp), color = AppColors.Surface, modifier = Modifier.fillMaxWidth(0.92f).fillMaxHeight(0.82f)) {
            // Stacks the fixed header, a divider and the grid. Only the grid scrolls, so the
            // title, search field and count stay visible while browsing a long list.
            Column(modifier = Modifier.fillMaxSize()) {
                // Header block holding the title row, the search field and the result count,
                // spaced 10 dp apart, with padding separate from the grid's own padding.
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // SpaceBetween pushes the title to the start and the close button to the end,
                    // both centered vertically.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // The title color is a fixed literal rather than an AppColors entry, as is
                        // the typed search text, so changing AppColors does not recolor these two.
                        Text("Elegir icono", fontWeight = FontWeight.Bold, color = Color(0xFF16212B), fontSize = 17.sp)
                        // Goes through the same onDismiss path as an outside tap, so closing here
                        // also leaves the caller's value untouched.
                        IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
                            // An 18 dp glyph inside a 28 dp button. "Cerrar" is its content
                            // description for accessibility services.
                            Icon(Icons.Default.Close, "Cerrar", tint = AppColors.TextSecondary, modifier = Modifier.size(18.dp))
                        }
                    }
                    // A bordered Surface around a BasicTextField gives a compact field styled
                    // entirely from AppColors, without a Material text field's built-in label,
                    // indicator or padding.
                    Surface(shape = RoundedCornerShape(10.dp), color = AppColors.SurfaceAlt, border = BorderStroke(1.dp, AppColors.Border)) {
                        // Row holding the search glyph, the text field and the optional clear
                        // button, with 8 dp gaps.
                        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The null content description marks the magnifier as decorative, so
                            // accessibility services skip it.
                            Icon(Icons.Default.Search, null, tint = AppColors.TextSecondary, modifier = Modifier.size(17.dp))
                            // Every keystroke writes search, which re-keys the remembered filter
                            // and rebuilds the grid. weight(1f) gives the field whatever width the
                            // glyph and clear button leave. The placeholder is tested with isEmpty
                            // while filtering uses isBlank, so a query of only spaces hides the
                            // placeholder yet still lists every icon. decorationBox must call
                            // inner() for the editable text to render, so it is called after the
                            // optional placeholder in every case.
                            BasicTextField(value = search, onValueChange = { search = it }, modifier = Modifier.weight(1f), singleLine = true, textStyle = TextStyle(color = Color(0xFF16212B), fontSize = 13.sp), decorationBox = { inner -> if (search.isEmpty()) Text("Buscar icono...", color = AppColors.TextSecondary, fontSize = 13.sp); inner() })
                            // The clear button appears only while the query is non-blank. Tapping
                            // it sets search to empty, which restores the full list and the
                            // placeholder together. With only spaces typed, the button is absent
                            // and the spaces must be deleted by hand.
                            if (search.isNotBlank()) IconButton(onClick = { search = "" }, modifier = Modifier.size(20.dp)) { Icon(Icons.Default.Close, null, tint = AppColors.TextSecondary, modifier = Modifier.size(14.dp)) }
                        }
                    }
                    // Shows the size of the current filtered list, for example "3 iconos" after
                    // typing "sun", or the full distinct total when the query is blank.
                    Text("${filtered.size} iconos", fontSize = 11.sp, color = AppColors.TextSecondary)
                }
                // Separates the fixed header from the scrolling grid.
                HorizontalDivider(color = AppColors.Border)
                // Adaptive columns fit as many cells as the width allows with each at least 56 dp.
                // A 300 dp wide grid holds five (5×56 + 4×4 = 296) but not six (6×56 + 5×4 = 356),
                // and leftover width is shared among the columns. weight(1f) gives the grid the
                // height left after the header and divider, so it scrolls inside the card instead
                // of growing it.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 56.dp),
                    modifier = Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Keys are entry.name, which is unique only because the list was deduplicated
                    // by exact name, since the lazy grid rejects repeated keys. Stable keys also
                    // keep each cell's identity when filtering shifts positions. The selection
                    // test on the next line ignores case, matching how lucideIconFromName resolves
                    // names.
                    items(filtered, key = { it.name }) { entry ->
                        val isSel = entry.name.equals(currentIcon, ignoreCase = true)
                        // A selected cell gets a Primary fill at 12% alpha and a 1.5 dp Primary
                        // border. Others use SurfaceAlt with a 0.5 dp Border-colored outline. A
                        // tap sends entry.name in the registry's own casing, so a caller holding
                        // "server" receives "Server" after choosing that cell. The onClick Surface
                        // overload supplies the click handling, so no separate clickable modifier
                        // is needed.
                        Surface(shape = RoundedCornerShape(8.dp), color = if (isSel) AppColors.Primary.copy(0.12f) else AppColors.SurfaceAlt, border = BorderStroke(if (isSel) 1.5.dp else 0.5.dp, if (isSel) AppColors.Primary else AppColors.Border), onClick = { onSelect(entry.name) }, modifier = Modifier.fillMaxWidth()) {
                            // Centers an 18 dp glyph over its label with 2 dp between them. The
                            // thin 2 dp horizontal padding leaves most of the narrow cell width
                            // for the label.
                            Column(modifier = Modifier.padding(vertical = 6.dp, horizontal = 2.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                // The name doubles as the content description. Unselected glyphs
                                // use Primary at 70% alpha, so the selected one stands out at full
                                // strength alongside its stronger border and fill.
                                Icon(entry.icon, entry.name, tint = if (isSel) AppColors.Primary else AppColors.Primary.copy(0.7f), modifier = Modifier.size(18.dp))
                                // Small 7.5 sp text with a 9 sp line height and up to two centered
                                // lines lets long names such as UtensilsCrossed or
                                // ThermometerHealth wrap inside a cell about 56 dp wide. Anything
                                // past the second line is cut off rather than growing the cell.
                                // The selected label turns Primary to match its glyph.
                                Text(entry.name, fontSize = 7.5.sp, color = if (isSel) AppColors.Primary else AppColors.TextSecondary, maxLines = 2, textAlign = androidx.compose.ui.text.style.TextAlign.Center, lineHeight = 9.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
