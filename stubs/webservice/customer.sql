-- Schema of the web-service stand-in (WebServiceStub): the app's customers.
create table customer(
	name varchar(50) primary key,
	password varchar(50),
	sign varchar(200),
	height int,
	weight int,
	photo varchar(100)
);
