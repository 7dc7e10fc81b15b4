CREATE TABLE city (
    cityid INTEGER PRIMARY KEY,
    city TEXT NOT NULL UNIQUE
)

CREATE TABLE patient (
    patientid INTEGER PRIMARY KEY,
    nr INTEGER,
    firstname TEXT,
    lastname TEXT,
    birthday TEXT,
    cityid INTEGER,
    citycode TEXT,
    country TEXT,
    street TEXT,
    phonenumber TEXT,
    phonenumber2 TEXT,
    phonehomenumber TEXT,
    email TEXT,
    alergia TEXT,
    nadcisnienie BOOLEAN NOT NULL DEFAULT 0,
    cukrzyca BOOLEAN NOT NULL DEFAULT 0,
    chorobaserca TEXT,
    astma BOOLEAN NOT NULL DEFAULT 0,
    skazakrwotoczna BOOLEAN NOT NULL DEFAULT 0,
    epilepsja BOOLEAN NOT NULL DEFAULT 0,
    zoltaczka BOOLEAN NOT NULL DEFAULT 0,
    zoltaczkadata TEXT,
    zoltaczkatype TEXT,
    gruzlica BOOLEAN NOT NULL DEFAULT 0,
    aids BOOLEAN NOT NULL DEFAULT 0,
    przeszczep BOOLEAN NOT NULL DEFAULT 0,
    choroby TEXT,
    przyjmowaneleki TEXT,
    znieczulony BOOLEAN NOT NULL DEFAULT 0,
    remindersms BOOLEAN NOT NULL DEFAULT 0,
    remindersms2 BOOLEAN NOT NULL DEFAULT 0,
    reminderemail BOOLEAN NOT NULL DEFAULT 0,
    reminderold BOOLEAN NOT NULL DEFAULT 1,
    reminderold_time TEXT,
    oldremindsent BOOLEAN NOT NULL DEFAULT 0,
    wadyzgryzu TEXT,
    modificationdate TEXT,
    login TEXT,
    pesel TEXT,
    doc_type TEXT,
    gender TEXT,
    createdate TEXT,
    doctorid INTEGER,
    last_appointment TEXT
)

CREATE TABLE appointment_tooth (
    appointment_tooth_id INTEGER PRIMARY KEY,
    appointmentid INTEGER NOT NULL,
    toothnumber INTEGER NOT NULL,
    tooth_type TEXT,
    crown_state INTEGER NOT NULL DEFAULT 0,
    plate_state INTEGER NOT NULL DEFAULT 0,
    area_states TEXT,
    edge_states TEXT
)

CREATE TABLE "authorization" (
    authorization_id INTEGER PRIMARY KEY,
    patient_id INTEGER NOT NULL,
    imie TEXT,
    nazwisko TEXT,
    typ TEXT,
    data TEXT
)

CREATE TABLE photo (
    photo_id INTEGER PRIMARY KEY,
    patient_id INTEGER NOT NULL,
    login TEXT,
    description TEXT,
    data TEXT,
    image BLOB,
    thumb BLOB
)

CREATE TABLE prescription_series (
    prescription_series_id INTEGER PRIMARY KEY,
    user_id INTEGER,
    number_from TEXT,
    number_to TEXT,
    data TEXT
)

CREATE TABLE prescription (
    prescription_id INTEGER PRIMARY KEY,
    patient_id INTEGER NOT NULL,
    prescription_series_id INTEGER,
    number TEXT,
    data TEXT,
    content TEXT
)

CREATE TABLE ewus_profile (
    ewus_profile_id INTEGER PRIMARY KEY,
    login TEXT,
    password TEXT,
    domain TEXT,
    auto_update BOOLEAN NOT NULL DEFAULT 0
)

