CREATE TABLE versions (
    type varchar(10) NOT NULL,
    version bigint NOT NULL
);

INSERT INTO versions (type, version) VALUES ('db', 63);

CREATE TABLE upgrade (
    app_random_id varchar(64) NOT NULL,
    start_time timestamp without time zone
);

CREATE TABLE printing_settings_footer (
    printing_settings_footer_id serial PRIMARY KEY,
    name varchar(255),
    street varchar(255),
    postal_code varchar(20),
    city varchar(255),
    nip varchar(20),
    regon varchar(20),
    no_contract_nfz varchar(50),
    phone_reception varchar(50),
    phone varchar(50),
    email varchar(255),
    web_page varchar(255),
    resort_code varchar(50),
    is_deleted boolean NOT NULL DEFAULT false
);

CREATE TABLE "user" (
    userid serial PRIMARY KEY,
    login varchar(64) NOT NULL UNIQUE,
    password varchar(255),
    firstname varchar(255),
    lastname varchar(255),
    reception boolean NOT NULL DEFAULT false,
    "viewTimetable" boolean NOT NULL DEFAULT true,
    timetablecolor integer NOT NULL DEFAULT -256,
    "editAllData" boolean NOT NULL DEFAULT false,
    ewus_profile_id integer,
    schedulermonbegin varchar(5) DEFAULT '08:00',
    schedulermonend varchar(5) DEFAULT '16:00',
    schedulertuebegin varchar(5) DEFAULT '08:00',
    schedulertueend varchar(5) DEFAULT '16:00',
    schedulerwedbegin varchar(5) DEFAULT '08:00',
    schedulerwedend varchar(5) DEFAULT '16:00',
    schedulerthubegin varchar(5) DEFAULT '08:00',
    schedulerthuend varchar(5) DEFAULT '16:00',
    schedulerfribegin varchar(5) DEFAULT '08:00',
    schedulerfriend varchar(5) DEFAULT '16:00',
    schedulersatbegin varchar(5) DEFAULT '08:00',
    schedulersatend varchar(5) DEFAULT '16:00',
    schedulersunbegin varchar(5) DEFAULT '08:00',
    schedulersunend varchar(5) DEFAULT '16:00',
    schedulerbreak varchar(5) DEFAULT '00:05',
    schedulerlength varchar(5) DEFAULT '00:25',
    schedulermonenabled boolean NOT NULL DEFAULT true,
    schedulertueenabled boolean NOT NULL DEFAULT true,
    schedulerwedenabled boolean NOT NULL DEFAULT true,
    schedulerthuenabled boolean NOT NULL DEFAULT true,
    schedulerfrienabled boolean NOT NULL DEFAULT true,
    schedulersatenabled boolean NOT NULL DEFAULT false,
    schedulersunenabled boolean NOT NULL DEFAULT false,
    showtoothnumber boolean NOT NULL DEFAULT true,
    isdoctor boolean NOT NULL DEFAULT true,
    can_print boolean NOT NULL DEFAULT false,
    specialization varchar(255),
    nr_pwz varchar(50),
    date_format varchar(50),
    printing_footer_profile_id integer,
    password_remember boolean NOT NULL DEFAULT false,
    can_print_visits boolean NOT NULL DEFAULT false,
    administrator boolean NOT NULL DEFAULT false,
    pass_must_changed boolean NOT NULL DEFAULT false,
    hash boolean NOT NULL DEFAULT false,
    last_change timestamp without time zone
);

INSERT INTO "user" (login, password, firstname, lastname, "viewTimetable", "editAllData", isdoctor, can_print, can_print_visits, administrator, hash, last_change) VALUES ('admin', 'd033e22ae348aeb5660fc2140aec35850c4da997', 'Administrator', '', false, true, false, true, true, true, true, CURRENT_DATE);

CREATE TABLE user_doctor_order (
    id serial PRIMARY KEY,
    user_id integer NOT NULL,
    doctor_id integer NOT NULL,
    orderval integer NOT NULL
);

CREATE TABLE appointment (
    appointmentid serial PRIMARY KEY,
    description text,
    userid integer,
    organizer_description text,
    data timestamp without time zone,
    duration timestamp without time zone,
    patientid integer,
    creatorid integer,
    type integer NOT NULL DEFAULT 0,
    visit_purpose text,
    reminder_sms_sent boolean NOT NULL DEFAULT false,
    reminder_email_sent boolean NOT NULL DEFAULT false
);

CREATE TABLE appointment_history (
    id serial PRIMARY KEY,
    user_id integer,
    appointment_id integer,
    patient_id integer,
    data_zmiany timestamp without time zone,
    type varchar(50),
    old text,
    new text,
    opis_zmiany text
);

CREATE TABLE city (
    cityid serial PRIMARY KEY,
    city text NOT NULL UNIQUE
)

CREATE TABLE patient (
    patientid serial PRIMARY KEY,
    nr integer,
    firstname text,
    lastname text,
    birthday date,
    cityid integer,
    citycode text,
    country text,
    street text,
    phonenumber text,
    phonenumber2 text,
    phonehomenumber text,
    email text,
    alergia text,
    nadcisnienie boolean NOT NULL DEFAULT false,
    cukrzyca boolean NOT NULL DEFAULT false,
    chorobaserca text,
    astma boolean NOT NULL DEFAULT false,
    skazakrwotoczna boolean NOT NULL DEFAULT false,
    epilepsja boolean NOT NULL DEFAULT false,
    zoltaczka boolean NOT NULL DEFAULT false,
    zoltaczkadata date,
    zoltaczkatype text,
    gruzlica boolean NOT NULL DEFAULT false,
    aids boolean NOT NULL DEFAULT false,
    przeszczep boolean NOT NULL DEFAULT false,
    choroby text,
    przyjmowaneleki text,
    znieczulony boolean NOT NULL DEFAULT false,
    remindersms boolean NOT NULL DEFAULT false,
    remindersms2 boolean NOT NULL DEFAULT false,
    reminderemail boolean NOT NULL DEFAULT false,
    reminderold boolean NOT NULL DEFAULT true,
    reminderold_time text,
    oldremindsent boolean NOT NULL DEFAULT false,
    wadyzgryzu text,
    modificationdate timestamp without time zone,
    login text,
    pesel text,
    doc_type text,
    gender text,
    createdate timestamp without time zone,
    doctorid integer,
    last_appointment timestamp without time zone
)

CREATE TABLE appointment_tooth (
    appointment_tooth_id serial PRIMARY KEY,
    appointmentid integer NOT NULL,
    toothnumber integer NOT NULL,
    tooth_type text,
    crown_state integer NOT NULL DEFAULT 0,
    plate_state integer NOT NULL DEFAULT 0,
    area_states text,
    edge_states text
)

CREATE TABLE "authorization" (
    authorization_id serial PRIMARY KEY,
    patient_id integer NOT NULL,
    imie text,
    nazwisko text,
    typ text,
    data timestamp without time zone
)

CREATE TABLE photo (
    photo_id serial PRIMARY KEY,
    patient_id integer NOT NULL,
    login text,
    description text,
    data timestamp without time zone,
    image bytea,
    thumb bytea
)

CREATE TABLE prescription_series (
    prescription_series_id serial PRIMARY KEY,
    user_id integer,
    number_from text,
    number_to text,
    data timestamp without time zone
)

CREATE TABLE prescription (
    prescription_id serial PRIMARY KEY,
    patient_id integer NOT NULL,
    prescription_series_id integer,
    number text,
    data timestamp without time zone,
    content text
)

CREATE TABLE ewus_profile (
    ewus_profile_id serial PRIMARY KEY,
    login text,
    password text,
    domain text,
    auto_update boolean NOT NULL DEFAULT false
)

